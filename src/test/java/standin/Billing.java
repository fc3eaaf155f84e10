package standin;

/** Test-only: makes the stand-in's stores answer receipts paid (no main or stub code does). */
public final class Billing {
	private Billing() {
	}

	public static void setPaid(PlatformStandIn standIn) {
		standIn.commerce.billingPaid = true;
	}
}
