/*
 * Poll result for a project; isFlaggedAsUpdated returns true when either delta string or the
 * version differs from the stored Project.
 */
package com.dorvoto.api.gson;

import com.dorvoto.db.entities.Project;

public class PollResponse {
	public long id;
	public String hotspotsDelta;
	public String sequenceDelta;
	public long projectVersion;
	
	public boolean isFlaggedAsUpdated(Project oldProj) {
		return !oldProj.hotspotsDelta.equals(hotspotsDelta)
			|| !oldProj.sequenceDelta.equals(sequenceDelta)
			|| oldProj.version != projectVersion;
	}
}
