package com.brareno.ui.widget.image;

/** An image callback that also hears when the download timed out (and may be tried again). */
public abstract class PPImageCallbackTimeOut implements PPImageCallback {
	protected abstract void onTimeOut();
}
