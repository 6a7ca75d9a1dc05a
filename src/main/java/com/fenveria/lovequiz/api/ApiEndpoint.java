/*
 * Names each remote API method the app calls as a constant holding its dotted group.method string,
 * and maps a string back to its constant. Lookup is a linear scan in declaration order, so the
 * order of constants decides which one wins when two share a string. UNKNOWN is returned for
 * anything unmatched.
 */
package com.fenveria.lovequiz.api;

public enum ApiEndpoint {
	/**
	 * Fallback for findByEndpoint; its null string never equals a real endpoint, so lookup never
	 * finds it by string.
	 */
	UNKNOWN(null),

	LOGIN("auth.login"),
	DELETE_ACCOUNT("user.delete"),
	FORGOT_PASSWORD("auth.forgottpassword"),
	RESET_PASSWORD("auth.resetPassword"),

	USER_IGNORE("ignore.ignoreUser"),
	USER_REMOVE_IGNORE("ignore.removeUser"),
	USER_REPORT("user.report"),

	GET_ONE_TIME_TOKEN("auth.getOneTimeLoginToken"),
	GET_TOP_MATCHES("qagame.getTopMatches"),
	GET_FILTERED_TOP_MATCHES("qagame.getFilteredTopMatches"),
	GET_SEARCH("search.appSearch"),

	VCARD_GET_DATA("vcard.getSimpleProfileData"),
	VCARD_GET_EDIT_CELL_DATA("vcard.getEditCellData"),
	VCARD_GET_EDIT_SECTION_DATA("vcard.getEditSectionData"),
	VCARD_SAVE_PROFILE("vcard.saveProfile"),
	VCARD_AUTOCOMPLETE_SEARCH("vcard.profileAutocompleteFieldSearch"),
	VCARD_AUTOCOMPLETE_SEARCH_SUGGESTIONS("vcard.profileAutocompleteFieldSuggestions"),

	USER_GET_INFO("user.getInfo"),

	BOOKMARK_REMOVE("bookmark.removeBookmark"),
	BOOKMARK_ADD("bookmark.addBookmark"),

	/**
	 * SMILEY_SEND uses the greeting group, as does GET_SMILEYS.
	 */
	SMILEY_SEND("greeting.sendGreeting"),

	USER_INFO_SAVE_COLUMNS("userinfo.saveColumns"),
	USER_CAN_POST_MESSAGE("message.canPost"),

	PHOTO_MATCH_GET_DATA("fotoflirt.getUsers"),
	PHOTO_MATCH_VOTE("fotoflirt.vote"),
	PHOTO_MATCH_GET_LIKES("fotoflirt.mevoted"),
	PHOTO_MATCH_GET_MATCHES("fotoflirt.mutualvotes"),
	PHOTO_MATCH_DELETE_VOTE("fotoflirt.deleteVote"),

	/**
	 * GET_FAVORITES reads the bookmark group, the same one as BOOKMARK_ADD and BOOKMARK_REMOVE.
	 */
	GET_FAVORITES("bookmark.getBookmarks"),
	GET_SMILEYS("greeting.getList"),
	ADD_TOKEN("android.addFCMToken"),

	MEDIA_DELETE_BACKGROUND("media.deleteProfileBackground"),
	MEDIA_SAVE_BACKGROUND("media.saveDefaultBackground"),
	MEDIA_GET_DEFAULT_BACKGROUNDS("media.getDefaultProfileBackgrounds"),
	MEDIA_UPLOAD_BACKGROUND("media.uploadProfileBackground"),
	MEDIA_UPLOAD("media.mediaUpload"),
	MEDIA_DELETE("media.deleteMedia"),
	MEDIA_MARK_AS_PROFILE_IMAGE("media.markMediaAsProfilePic"),

	QA_GAME_GET_QUESTION_OVERVIEW("qagame.getQAUserOverview"),
	/**
	 * These two constants share one string, so findByEndpoint returns
	 * QA_GAME_GET_ANSWERED_BY_CATEGORY for it and never QA_GAME_GET_ANSWERED; moving either line
	 * changes that.
	 */
	QA_GAME_GET_ANSWERED_BY_CATEGORY("qagame.getAnswerd"),
	QA_GAME_GET_ANSWERED("qagame.getAnswerd"),
	QA_GAME_GET_NEXT_QUESTION("qagame.getNextQuestion"),
	QA_GAME_ANSWER_QUESTION("qagame.answer"),
	QA_GAME_SKIP_QUESTION("qagame.skipQuestion"),
	QA_GAME_GET_CATEGORIES("qagame.getCategories"),
	QA_GAME_GET_ONBOARDING("qagame.getOnboarding"),
	QA_GAME_GET_TEMP_MATCHES("qagame.findTopMatchesForTempUser"),
	QA_GAME_SEND_INVITATION("qagame.sendAnswerRequest"),

	MESSAGES_GET_LIST("message.getList"),
	MESSAGE_GET_THREAD("message.readThread"),
	MESSAGE_SEND_MESSAGE("message.sendMessage"),
	MESSAGE_SEND_IMAGE("message.sendImage"),
	MESSAGE_MARK_THREADS_UNREAD("message.markThreadsUnRead"),
	MESSAGE_MARK_THREADS_READ("message.markThreadsRead"),
	MESSAGE_DELETE_THREADS("message.deleteThreads"),
	MESSAGES_MARK_SPAM("message.spamThreads"),
	MESSAGES_MARK_IMAGE_SEEN("message.markImageSeen"),

	GEO_DATA_QUERY("geodata.query"),

	REGISTRATION_VALIDATE_FIELD("registration.validateField"),
	REGISTRATION_REGISTER("registration.register"),

	USER_GET_VISITORS("cardvisitor.getVisitors"),

	/**
	 * The string's group need not match the constant's name, as with these SETTINGS_ constants
	 * using the mobile group; search by string, not by name, when locating an endpoint.
	 */
	SETTINGS_GET_NOTIFICATION_SETTINGS("mobile.getNotificationSettings"),
	SETTINGS_SET_NOTIFICATION_SETTING("mobile.setNotificationSettings"),
	SETTINGS_CHANGE_E_MAIL("settings.changeEMail"),
	SETTINGS_CHANGE_PASSWORD("settings.changePassword"),
	SETTINGS_GET_E_MAIL_STATUS("settings.getEMailStatus"),
	SETTINGS_SET_CORE_SETTING("settings.setCoreSettings"),
	SETTINGS_GET_MISC_SETTINGS("settings.getMiscSettings"),
	SETTINGS_SAVE_MISC_SETTINGS("settings.saveMiscSettings"),
	SETTINGS_SAVE_FILTER_SETTINGS("settings.saveFilterSettings"),
	SETTINGS_GET_FILTER_SETTINGS("settings.getFilterSettings"),

	GET_IGNORE_LIST("ignore.getList"),

	CHECK_FOR_OVERLAY("mobile.checkForLayer"),
	SET_OVERLAY_SHOWN("mobile.layerShown"),

	GET_PRODUCTS("android.getProducts"),
	PURCHASE_PRODUCT("android.purchase"),

	GET_NOTIFICATIONS("user.getPersonalMenuStats"),
	GET_APP_NOTIFICATIONS("user.getAppMenuStats"),

	E_MAIL_VERIFICATION_CHECK_VERIFIED("emailverification.isEMailVerfied"),
	E_MAIL_VERIFICATION_CHANGE_EMAIL("emailverification.changeEmail"),
	E_MAIL_VERIFICATION_VERIFY_EMAIL("emailverification.verify"),

	/**
	 * These strings hold two dots; lookup compares whole strings, so the extra segment needs no
	 * special handling.
	 */
	FAVORITE_MEDIA_DELETE_ITEMS("favorite.media.deleteItem"),
	FAVORITE_MEDIA_ADD_ITEM("favorite.media.addItem"),
	FAVORITE_MEDIA_SEARCH("favorite.media.itemSearch"),

	HELP_LIST_ARTICLES("help.helpCategorie"),
	HELP_GET_ARTICLE("help.helpArticle"),
	HELP_SUBMIT_FORM("help.submitForm");

	/**
	 * Null only for UNKNOWN.
	 */
	private final String endpoint;

	ApiEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public String getEndpoint() {
		return endpoint;
	}

	/**
	 * Returns the first constant in declaration order whose string equals the argument, e.g.
	 * "message.readThread" gives MESSAGE_GET_THREAD; the argument must not be null, and the match
	 * is case-sensitive, so "Auth.login" gives UNKNOWN.
	 */
	public static ApiEndpoint findByEndpoint(String endpoint) {
		for(ApiEndpoint ep : values()) {
			if(endpoint.equals(ep.getEndpoint())) {
				return ep;
			}
		}

		return UNKNOWN;
	}
}
