/*
 * Request body that pairs a content id with a project id.
 */
package com.dorvoto.api.gson;

public class EsSetCanvasId {
	public long contentId;
	public long projectId;
	
	public EsSetCanvasId(long contentId, long projectId) {
		this.contentId = contentId;
		this.projectId = projectId;
	}
}
