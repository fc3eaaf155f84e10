/*
 * Uploads the scores kept in the local database in one composite POST, then deletes the rows that
 * were sent. process turns each stored ScorePostParam into its parameter map, adds the app id, and
 * names the item by its database row id. The request processor runs the batch, and the key set of
 * its result goes to the database service's remove. An empty store sends nothing; the task returns
 * null.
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
import com.brareno.core.model.ScorePostParam;

import java.util.List;
import java.util.Map;

final class ScoreDumpTask extends ApiTask<Object, Object> {
	private PPCore core;
	
	ScoreDumpTask(PPCore core, ApiCallback apiCallback) {
		super(apiCallback, PPCore.TIMEOUT_MILLIS);
		this.core = core;
	}
	
	@Override
	protected final Object process(Object none) throws PPException {
		List<DbEntry<ScorePostParam>> scoreList = core.dbService.getScores();
		List<CompositeReqItem> reqItemList = Util.newList();
		long appId = core.getConfig().appId;
		for(DbEntry<ScorePostParam> item : scoreList) {
			Map<String, Object> param = item.getValue().toMap();
			// The app id from the core's config is added to every score's map before it is queued.
			param.put("app_id", appId);

			// The row id, as text, names the item, and the response's key set is handed to remove,
			// so these names must stay row ids.
			reqItemList.add(new CompositeReqItem(Long.toString(item.getId()), RequestFactory.APP_SCORE_POST, param));
		}

		if(reqItemList.size() > 0) {
			CompositeUrlRequest request = new CompositeUrlRequest(reqItemList, HttpMethod.POST);
			// The rows the server answered went up, so they are removed.
			core.dbService.remove(core.reqProcessor.exec(request, null).keySet());
		}

		return null;
	}
	@Override
	public final String getTaskName() {
		return "dump_score";
	}
}
