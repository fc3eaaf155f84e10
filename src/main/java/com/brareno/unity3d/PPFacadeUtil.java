/*
 * Flattens core model objects into Object-keyed maps for the unity3d bridge. Each Parse_ method
 * writes one object's fields into a map supplied by the caller, under fixed key names. The helpers
 * at the end turn Dates into epoch milliseconds, YN values into strings and numeric strings into
 * BigDecimal. Nested objects become nested HashMaps and collections become lists of HashMaps, each
 * built by the matching Parse_ method, so Parse_Quest and Parse_Scores produce a tree. Two
 * converters go the other way, from a string to an enum constant, or to null if there is no match.
 */
package com.brareno.unity3d;

import com.brareno.core.model.Achievement;
import com.brareno.core.model.AppProduct;
import com.brareno.core.model.MemberQuest;
import com.brareno.core.model.MemberQuestLogSummary;
import com.brareno.core.model.Notice;
import com.brareno.core.model.ProductBase;
import com.brareno.core.model.PurchaseResultLog;
import com.brareno.core.model.Quest;
import com.brareno.core.model.QuestCompleteType;
import com.brareno.core.model.QuestGroup;
import com.brareno.core.model.QuestGroupLocal;
import com.brareno.core.model.QuestLocal;
import com.brareno.core.model.QuestRepeatType;
import com.brareno.core.model.Ranker;
import com.brareno.core.model.Scores;
import com.brareno.core.model.VaAccount;
import com.brareno.core.model.VaProduct;
import com.brareno.core.model.YN;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PPFacadeUtil {
	/**
	 * A null input leaves hm untouched, so the caller's map stays empty rather than holding
	 * null-valued keys; the other Parse_ methods with an input != null guard behave the same.
	 */
	static void Parse_MemberQuestLogSummary(Map<Object, Object> hm, MemberQuestLogSummary input) {
		if (input != null) {
			hm.put("member_id", input.getMemberId());
			hm.put("app_id", input.getAppId());
			hm.put("quest_id", input.getQuestId());
			hm.put("date_id", input.getDateId());
			hm.put("complete_count", input.getCompleteCount());
			hm.put("amount", input.getAmount());
			hm.put("crt_dt", getTime(input.getCrtDt()));
			hm.put("upd_dt", getTime(input.getUpdDt()));
		}
	}

	static void Parse_MemberQuest(Map<Object, Object> hm, MemberQuest input) {
		if (input != null) {
			hm.put("member_id", input.getMemberId());
			hm.put("app_id", input.getAppId());
			hm.put("quest_id", input.getQuestId());
			hm.put("date_id", input.getDateId());
			hm.put("complete_count", input.getCompleteCount());
			hm.put("member_quest_id", input.getMemberQuestId());
			hm.put("crt_dt", getTime(input.getCrtDt()));
			hm.put("upd_dt", getTime(input.getUpdDt()));
		}
	}

	/**
	 * There is no null guard here, so input must not be null; each nested part is checked
	 * separately instead.
	 */
	static void Parse_Quest(Map<Object, Object> hm, Quest input) {
		hm.put("app_id", input.getAppId());
		hm.put("quest_id", input.getQuestId());
		hm.put("type", input.getType());
		hm.put("repeat_count", input.getRepeatCount());
		hm.put("complete_type", input.getCompleteType());
		hm.put("complete_amount", input.getCompleteAmount());
		hm.put("list_order", input.getListOrder());
		hm.put("before_quest_id", input.getBeforeQuestId());
		hm.put("disable_yn", getYn(input.getDisableYn()));
		hm.put("period_yn", getYn(input.getPeriodYn()));
		hm.put("start_dt", getTime(input.getStartDt()));
		hm.put("end_dt", getTime(input.getEndDt()));
		hm.put("complete_user_script", input.getCompleteUserScript());
		hm.put("app_cash_id", input.getAppCashId());
		hm.put("account_cash", getBigDecimal(input.getAccountCash()));
		hm.put("account_point", getBigDecimal(input.getAccountPoint()));
		hm.put("account_mileage", getBigDecimal(input.getAccountMileage()));
		hm.put("display_chance", input.getDisplayChance());
		// A missing nested object is stored as an explicit null entry, so the key is always
		// present in the map for the caller to test.
		if (input.getQuestLocal() == null) {
			hm.put("questLocal", null);
		} else {
			Map<Object, Object> questLocalMap = new HashMap<Object, Object>();
			Parse_QuestLocal(questLocalMap, input.getQuestLocal());
			hm.put("questLocal", questLocalMap);
		}
		if (input.getMemberQuest() == null) {
			hm.put("memberQuest", null);
		} else {
			List<HashMap<Object, Object>> memberQuestList = new ArrayList<HashMap<Object, Object>>();
			// Each element gets its own map; a null element becomes an empty map in the list
			// because Parse_MemberQuest skips null input.
			for (MemberQuest item : input.getMemberQuest()) {
				Map<Object, Object> memberQuestMap = new HashMap<Object, Object>();
				Parse_MemberQuest(memberQuestMap, item);
				// The cast holds because memberQuestMap was created as a HashMap just above; the
				// list is typed as HashMap elements.
				memberQuestList.add((HashMap<Object, Object>) memberQuestMap);
			}
			hm.put("memberQuest", memberQuestList);
		}
		if (input.getQuestGroup() == null) {
			hm.put("questGroup", null);
		} else {
			List<HashMap<Object, Object>> questGroupList = new ArrayList<HashMap<Object, Object>>();
			for (QuestGroup item : input.getQuestGroup()) {
				Map<Object, Object> questGroupMap = new HashMap<Object, Object>();
				Parse_QuestGroup(questGroupMap, item);
				questGroupList.add((HashMap<Object, Object>) questGroupMap);
			}
			hm.put("questGroup", questGroupList);
		}
		if (input.getMemberQuestLogSummary() == null) {
			hm.put("memberQuestLogSummary", null);
		} else {
			Map<Object, Object> memberQuestLogSummaryMap = new HashMap<Object, Object>();
			Parse_MemberQuestLogSummary(memberQuestLogSummaryMap, input.getMemberQuestLogSummary());
			hm.put("memberQuestLogSummary", memberQuestLogSummaryMap);
		}
		hm.put("crt_dt", getTime(input.getCrtDt()));
		hm.put("upd_dt", getTime(input.getUpdDt()));
	}

	static void Parse_QuestLocal(Map<Object, Object> hm, QuestLocal input) {
		if (input != null) {
			hm.put("app_id", input.getAppId());
			hm.put("quest_id", input.getQuestId());
			hm.put("local_cd", input.getLocalCd());
			hm.put("quest_title", input.getQuestTitle());
			hm.put("pre_complete_desc", input.getPreCompleteDesc());
			hm.put("complete_desc", input.getCompleteDesc());
			hm.put("image_url", input.getImageUrl());
			hm.put("crt_dt", getTime(input.getCrtDt()));
			hm.put("upd_dt", getTime(input.getUpdDt()));
		}
	}

	static void Parse_QuestGroup(Map<Object, Object> hm, QuestGroup input) {
		if (input != null) {
			hm.put("app_id", input.getAppId());
			hm.put("quest_group_id", input.getQuestGroupId());
			// getShowYn must be non-null here, because toString is called directly instead of
			// through getYn, which would map null to null.
			hm.put("show_yn", input.getShowYn().toString());
			if (input.getQuestGroupLocal() == null) {
				hm.put("questGroupLocal", null);
			} else {
				Map<Object, Object> questGroupLocalMap = new HashMap<Object, Object>();
				Parse_QuestGroupLocal(questGroupLocalMap, input.getQuestGroupLocal());
				hm.put("questGroupLocal", questGroupLocalMap);
			}
			hm.put("crt_dt", getTime(input.getCrtDt()));
			hm.put("upd_dt", getTime(input.getUpdDt()));
		}
	}

	static void Parse_QuestGroupLocal(Map<Object, Object> hm, QuestGroupLocal input) {
		if (input != null) {
			hm.put("app_id", input.getAppId());
			hm.put("quest_group_id", input.getQuestGroupId());
			hm.put("local_cd", input.getLocalCd());
			hm.put("group_name", input.getGroupName());
			hm.put("group_detail", input.getGroupDetail());
			hm.put("crt_dt", getTime(input.getCrtDt()));
			hm.put("upd_dt", getTime(input.getUpdDt()));
		}
	}

	/**
	 * Notice uses camelCase keys and names its timestamps createDate and updateDate rather than
	 * crt_dt and upd_dt; info must not be null.
	 */
	static void Parse_Notice(Map<Object, Object> hm, Notice info) {
		hm.put("noticeId", info.getNoticeId());
		hm.put("title", info.getTitle());
		hm.put("content", info.getContent());
		hm.put("createDate", PPFacadeUtil.getTime(info.getCrtDt()));
		hm.put("updateDate", PPFacadeUtil.getTime(info.getUpdDt()));
	}

	/**
	 * Amount fields go through getBigDecimal, so a missing or unparsable amount appears as 0.00
	 * rather than null, while missing dates and YN flags appear as null.
	 */
	static void Parse_Achievement(Map<Object, Object> hm, Achievement input) {
		hm.put("desc", input.getDesc());
		hm.put("title", input.getTitle());
		hm.put("app_id", input.getAppId());
		hm.put("disable_yn", getYn(input.getDisableYn()));
		hm.put("lock_yn", getYn(input.getLockYn()));
		hm.put("point", input.getPoint());
		hm.put("achievement_id", input.getAchievementId());
		hm.put("done_yn", getYn(input.getDoneYn()));
		hm.put("list_order", input.getListOrder());
		hm.put("img_url", input.getImgUrl());
		hm.put("unlock_dt", getTime(input.getUnlockDt()));
		hm.put("done_dt", getTime(input.getDoneDt()));
		hm.put("unlock_yn", getYn(input.getUnlockYn()));
		hm.put("crt_dt", getTime(input.getCrtDt()));
		hm.put("upd_dt", getTime(input.getUpdDt()));
		hm.put("app_cash_id", input.getAppCashId());
		hm.put("account_cash", getBigDecimal(input.getAccountCash()));
		hm.put("account_point", getBigDecimal(input.getAccountPoint()));
		hm.put("account_mileage", getBigDecimal(input.getAccountMileage()));
		hm.put("user_data", input.getUserData());
	}

	static void Parse_PurchaseResultLog(Map<Object, Object> hm, PurchaseResultLog input) {
		hm.put("app_id", input.getAppId());
		hm.put("member_id", input.getMemberId());
		hm.put("product_id", input.getProductId());
		hm.put("pay_id", input.getPayId());
		hm.put("buy_id", input.getBuyId());
		hm.put("remain_count", input.getRemainCount());
		hm.put("start_dt", getTime(input.getStartDt()));
		hm.put("end_dt", getTime(input.getEndDt()));
		hm.put("crt_dt", getTime(input.getCrtDt()));
		hm.put("upd_dt", getTime(input.getUpdDt()));
	}

	/**
	 * Shared by Parse_AppProduct and Parse_VaProduct, which call it first and then add their own
	 * keys to the same map.
	 */
	static void Parse_ProductBase(Map<Object, Object> hm, ProductBase input) {
		hm.put("app_cash_id", input.getAppCashId());
		hm.put("inapp_id", input.getInappId());
		hm.put("display_yn", getYn(input.getDisplayYn()));
		hm.put("bo_display_yn", getYn(input.getBoDisplayYn()));
		hm.put("pay_type", input.getPayType());
		hm.put("currency", input.getCurrency());
		hm.put("app_id", input.getAppId());
		hm.put("product_name", input.getProductName());
		hm.put("price_vat", getBigDecimal(input.getPriceVat()));
		hm.put("product_id", input.getProductId());
		hm.put("price_org", getBigDecimal(input.getPriceOrg()));
		hm.put("product_detail", input.getProductDetail());
		hm.put("product_category", input.getProductCategory());
		hm.put("use_type", input.getUseType());
		hm.put("on_sale", getYn(input.getOnSale()));
		hm.put("sale_start_dt", getTime(input.getSaleStartDt()));
		hm.put("sale_end_dt", getTime(input.getSaleEndDt()));
		hm.put("std_price_org", getBigDecimal(input.getStdPriceOrg()));
		hm.put("std_price_vat", getBigDecimal(input.getStdPriceVat()));
		hm.put("sale_price_org", getBigDecimal(input.getSalePriceOrg()));
		hm.put("sale_price_vat", getBigDecimal(input.getSalePriceVat()));
		hm.put("crt_dt", getTime(input.getCrtDt()));
		hm.put("upd_dt", getTime(input.getUpdDt()));
	}

	/**
	 * Base keys are written first; a later put with the same key would overwrite them, but
	 * use_period and use_count do not clash with any base key.
	 */
	static void Parse_AppProduct(Map<Object, Object> hm, AppProduct input) {
		Parse_ProductBase(hm, input);
		hm.put("use_period", input.getUsePeriod());
		hm.put("use_count", input.getUseCount());
	}

	/**
	 * payAppCashId is camelCase, unlike the base key app_cash_id written just before it.
	 */
	static void Parse_VaProduct(Map<Object, Object> hm, VaProduct input) {
		Parse_ProductBase(hm, input);
		hm.put("point", getBigDecimal(input.getPoint()));
		hm.put("cash", getBigDecimal(input.getCash()));
		hm.put("mileage", getBigDecimal(input.getMileage()));
		hm.put("payAppCashId", input.getPayAppCashId());
	}

	static void Parse_VaAccount(Map<Object, Object> hm, VaAccount input) {
		hm.put("type", input.getType());
		hm.put("app_id", input.getAppId());
		hm.put("app_cash_id", input.getAppCashId());
		hm.put("member_id", input.getMemberId());
		hm.put("app_cash_name", input.getAppCashName());
		hm.put("app_cash_detail", input.getAppCashDetail());
		hm.put("account_id", input.getAccountId());
		hm.put("amt_cash", getBigDecimal(input.getAmtCash()));
		hm.put("amt_point", getBigDecimal(input.getAmtPoint()));
		hm.put("amt_mileage", getBigDecimal(input.getAmtMileage()));
		hm.put("amt_total", getBigDecimal(input.getAmtTotal()));
		hm.put("crt_dt", getTime(input.getCrtDt()));
		hm.put("upd_dt", getTime(input.getUpdDt()));
	}

	/**
	 * Returns a boxed Long so a null Date stays null in the map; otherwise it gives milliseconds
	 * since the epoch.
	 */
	public static Long getTime(Date input) {
		return input == null ? null : input.getTime();
	}

	/**
	 * A null flag stays null; otherwise the YN value's toString result is stored.
	 */
	public static String getYn(YN input) {
		return input == null ? null : input.toString();
	}

	/**
	 * Any failure in the BigDecimal constructor, including a null input or text such as "abc",
	 * yields 0.00 with scale 2; "12.5" parses to 12.5 with scale 1, so the scale follows the input
	 * text.
	 */
	public static BigDecimal getBigDecimal(String input) {
		BigDecimal retval;
		try {
			retval = new BigDecimal(input);
		} catch (Exception e) {
			retval = new BigDecimal("0.00");
		}
		return retval;
	}

	/**
	 * valueOf needs the exact constant name, case included; a null or unknown name throws, which
	 * is caught, and the method returns null.
	 */
	static QuestRepeatType convertUnityToJava_QuestRepeatType(String unityRepeatType) {
		QuestRepeatType rptType = null;
		try {
			rptType = QuestRepeatType.valueOf(unityRepeatType);
		} catch (Exception e) {

		}
		return rptType;
	}


	/**
	 * Same rule as the repeat-type converter: an exact constant name or null.
	 */
	static QuestCompleteType convertUnityToJava_QuestCompleteType(String unityCompleteType) {
		QuestCompleteType completeType = null;
		try {
			completeType = QuestCompleteType.valueOf(unityCompleteType);
		} catch (Exception e) {

		}
		return completeType;
	}

	/**
	 * Uses camelCase keys, and the profile image URL is stored under imageUrl.
	 */
	static void Parse_Ranker(Map<Object, Object> hm, Ranker input) {
		hm.put("memberId", input.getMemberId());
		hm.put("nickname", input.getNickname());
		hm.put("imageUrl", input.getProfileImgUrl());
		hm.put("ranking", input.getRanking());
		hm.put("score", input.getScore());
	}

	/**
	 * getRankers() must not be null, since next, total, more and the ranker list are all read from
	 * it without a check.
	 */
	static void Parse_Scores(Map<Object, Object> hm, Scores input) {
		hm.put("boardSrl", input.getBoardSrl());
		hm.put("eventSrl", input.getEventSrl());
		hm.put("periodSrl", input.getPeriodSrl());
		hm.put("unit", input.getUnit());
		hm.put("myRanking", input.getMyRanking());
		hm.put("myScore", input.getMyScore());
		hm.put("next", input.getRankers().getNext());
		hm.put("total", input.getRankers().getTotal());
		hm.put("more", input.getRankers().isHasMore());

		// The rankingInfos list keeps the order of getList(), and each ranker gets its own map
		// built by Parse_Ranker.
		List<HashMap<Object, Object>> retval = new ArrayList<HashMap<Object, Object>>();
		for (Ranker ranker : input.getRankers().getList()) {
			Map<Object, Object> rankerMap = new HashMap<Object, Object>();
			Parse_Ranker(rankerMap, ranker);
			retval.add((HashMap<Object, Object>) rankerMap);
		}

		hm.put("rankingInfos", retval);
	}
}
