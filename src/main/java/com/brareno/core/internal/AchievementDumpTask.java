/*
 * Uploads the achievements kept in the local database in one composite POST, then deletes the rows
 * that were sent. process reads every stored entry, turns each into a request item named by its
 * database row id, and hands the whole batch to the core's request processor. The key set of the
 * returned map goes to the database service's remove. With an empty store no request is made, and
 * the task returns null either way.
 */
package com.brareno.core.internal;

import com.brareno.core.ApiCallback;
import com.brareno.core.exception.PPException;
import com.brareno.core.internal.task.ApiTask;
import com.brareno.core.internal.db.DbEntry;
import com.brareno.core.internal.request.CompositeReqItem;
import com.brareno.core.internal.request.CompositeUrlRequest;
import com.brareno.core.internal.request.HttpMethod;
import com.brareno.core.internal.request.RequestFactory;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.Achievement;

import java.util.List;
import java.util.Map;

final class AchievementDumpTask extends ApiTask<Object, Object> {
	private PPCore core;
	
	AchievementDumpTask(PPCore core, ApiCallback apiCallback) {
		super(apiCallback, PPCore.TIMEOUT_MILLIS);
		this.core = core;
	}

	@Override
	protected final Object process(Object none) throws PPException {
		List<DbEntry<Achievement>> list = core.dbService.getAchievements();

		List<CompositeReqItem> reqItemList = Util.newList();
		long appId = core.getConfig().appId;

		for (DbEntry<Achievement> item : list) {
			Achievement achievement = item.getValue();

			// The status goes up as the enum constant's name in lower case; the app id comes from
			// the core's config and is the same for every item.
			Map<String, Object> param = Util.newMap(
					"achv_id", achievement.getAchievementId(),
					"app_id", appId,
					"status", achievement.getStatus().name().toLowerCase()
			);

			// The row id, as text, names the item, and the response's key set is handed to remove,
			// so these names must stay row ids.
			reqItemList.add(new CompositeReqItem(Long.toString(item.getId()), RequestFactory.APP_ACHV_POST, param));
		}

		if (reqItemList.size() > 0) {
			CompositeUrlRequest request = new CompositeUrlRequest(reqItemList, HttpMethod.POST);
			// The rows the server answered went up, so they are removed.
			core.dbService.remove(core.reqProcessor.exec(request, null).keySet());
		}

		return null;
	}

	@Override
	public final String getTaskName() {
		return "dump_achv";
	}
}
