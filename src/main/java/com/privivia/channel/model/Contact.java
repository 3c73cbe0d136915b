/*
 * Plain serializable holder for one contact's profile, passed whole between screens. It stores
 * only what its setters are given and does no checks or conversion.
 */
package com.privivia.channel.model;

import java.io.Serializable;
import java.util.List;

/**
 * A contact as ContactDetailActivity shows it (extra "Contact"): name, avatar, signature, photo
 * wall, video, praise count, last active time and the attention state towards the current user.
 */
public class Contact implements Serializable {
	private String userId;
	private String name;
	private String avatarUrl;
	private String signature;
	/**
	 * Kept as ready-made text; nothing in this class parses it.
	 */
	private String time;
	private String videoUrl;
	private int praiseCount;
	/**
	 * Stored as a bare int; this class gives its values no meaning.
	 */
	private int attentionState;
	private List<String> photos;

	/**
	 * userId and avatarUrl have no setters, so only deserialization or reflection can fill them,
	 * and otherwise they stay null.
	 */
	public String getUserId() {
		return userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public int getPraiseCount() {
		return praiseCount;
	}

	public void setPraiseCount(int praiseCount) {
		this.praiseCount = praiseCount;
	}

	public int getAttentionState() {
		return attentionState;
	}

	public void setAttentionState(int attentionState) {
		this.attentionState = attentionState;
	}

	public List<String> getPhotos() {
		return photos;
	}

	/**
	 * Keeps the caller's list reference itself, so later changes to that list show through
	 * getPhotos.
	 */
	public void setPhotos(List<String> photos) {
		this.photos = photos;
	}
}
