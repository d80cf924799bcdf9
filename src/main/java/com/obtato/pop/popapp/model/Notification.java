/*
 * Gson model of one notification: its sender, activity, read_from value, timestamps as strings,
 * ids, and a Subjects object naming what it concerns. The nested classes mirror the JSON nesting:
 * Subjects holds a message plus user, project, mockup and comment parts, and each part has its own
 * server and client ids.
 */
package com.obtato.pop.popapp.model;

import com.google.gson.annotations.SerializedName;

public class Notification {

	@SerializedName("sender")
	public User sender;
	@SerializedName("read_from")
	public String read_from;
	@SerializedName("user_id")
	public String user_id;
	@SerializedName("activity")
	public String activity;
	@SerializedName("created_at")
	public String created_at;
	@SerializedName("updated_at")
	public String updated_at;
	@SerializedName("subjects")
	public Subjects subjects;
	@SerializedName("_id")
	public String server_id;
	@SerializedName("client_id")
	public String client_id;

	/**
	 * These are non-static inner classes, so each instance is tied to an enclosing Notification.
	 */
	public class Subjects {
		@SerializedName("msg")
		public String message;
		@SerializedName("user")
		public User user;
		@SerializedName("project")
		public SubjectProject project;
		@SerializedName("mockup")
		public SubjectMockup mockup;
		@SerializedName("comment")
		public SubjectComment comment;
	}

	public class SubjectProject {
		@SerializedName("title")
		public String title;
		@SerializedName("_id")
		public String serverId;
		@SerializedName("client_id")
		public String clientId;
	}

	public class SubjectMockup {
		@SerializedName("title")
		public String title;
		@SerializedName("_id")
		public String serverId;
		@SerializedName("client_id")
		public String clientId;
		/**
		 * Of the subject parts, only SubjectMockup carries thumb and url besides its title and
		 * ids.
		 */
		@SerializedName("thumb")
		public String thumb;
		@SerializedName("url")
		public String url;
	}

	public class SubjectComment {
		@SerializedName("content")
		public String content;
		@SerializedName("_id")
		public String serverId;
		@SerializedName("client_id")
		public String clientId;

	}

	/**
	 * Distinct from the top-level model User: this one also carries is_active and is_registered
	 * and does not implement Serializable.
	 */
	public class User {
		@SerializedName("name")
		public String name;
		@SerializedName("email")
		public String email;
		@SerializedName("avatar")
		public String avatar;
		@SerializedName("is_active")
		public String is_active;
		@SerializedName("is_registered")
		public String is_registered;
		@SerializedName("_id")
		public String server_id;
	}

}
