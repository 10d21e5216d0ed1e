/*
 * Holds one resolved payoff: its title, subtitle, thumbnail, content string, payload, and a
 * category derived from a type string. The two direct constructors leave the type null, so their
 * items always get the Default category. The JSON constructor reads the type from the payoff's
 * Type field, which can make the item a SmartLabel. That category changes what getTitle returns
 * and may replace the payload with its obscured form.
 */
package com.talbemex.dms.resolver;

import com.talbemex.dms.R;
import com.talbemex.dms.imported.CpmBase;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.payload.Payload;

import reader.StringUtils;

import org.json.JSONObject;

public class ContentItem {

	public enum Category {
		Default,
		SmartLabel
	}
	
	private boolean synthesized;
	private final String content;
	private final String title;
	private final String subTitle;
	private final String thumbnailUrl;
	private Payload payload;
	private final String type;
	private final Category category;

	public ContentItem(String title, String subTitle, String image, String content, Payload payload) {
		this.title =  title;
		this.subTitle = subTitle;
		this.thumbnailUrl = image;
		this.content = content;
		synthesized = false;
		this.payload = payload;
		type = null;
		category = computeCategory();
	}

	/**
	 * Only the exact, case-sensitive string "SmartLabel" maps to that category; a null, empty or
	 * any other type gives Default.
	 */
	private Category computeCategory() {
		Category category = Category.Default;
		if (type != null) {
			if (type.equals("SmartLabel")) {
				category = Category.SmartLabel;
			}
		}
		return category;
	}
	
	public Category getCategory() {
		return category;
	}
	
	public String getContent() {
		return content;
	}

	/**
	 * True only when content equals the fixed inactive-marker string exactly; null content gives
	 * false.
	 */
	public boolean getIsInactiveContent() {
		return (content != null && (content.compareTo("http://www.scanner.example/m/inactive-watermark") == 0));
	}

	public boolean getIsSynthesizedContent() {
		return synthesized;
	}


	public Payload getPayload() {
		return payload;
	}
	
	public String getSubTitle() {
		return subTitle;
	}
	
	public String getThumbnailUrl() {
		return thumbnailUrl;
	}
	
	/**
	 * SmartLabel items ignore their stored title and return the localized smart-label string from
	 * app resources, so the app context must be available.
	 */
	public String getTitle() {
		String itemTitle;

		if (category == Category.SmartLabel) {
			itemTitle = SdkInitProvider.getAppContext().getResources().getString(R.string.title_smart_label);
		} else {
			itemTitle = title;
		}

		return itemTitle;
	}
	
	public ContentItem(String title, String subTitle, String image, String content, boolean synthesized, Payload payload) {
		this.title =  title;
		this.subTitle = subTitle;
		this.thumbnailUrl = image;
		this.content = content;
		this.synthesized = synthesized;
		this.payload = payload;
		type = null;
		category = computeCategory();
	}

	/**
	 * Title falls back to Description when Title is missing or empty, and a missing Subtitle or
	 * Image becomes an empty string. Since optString returns "" for absent keys, content and type
	 * are never null here. itemPayload must be non-null because its payload string is read to
	 * build the CpmBase.
	 */
	ContentItem(JSONObject item, Payload itemPayload) {
		String itemTitle = item.optString("Description");
		String titleValue = item.optString("Title");
		if (!StringUtils.isNullOrEmpty(titleValue)) {
			itemTitle = titleValue;
		}
		String subtitleValue = item.optString("Subtitle");
		String imageValue = item.optString("Image");
		
		title = itemTitle;
		content = item.optString("Content");
		subTitle = (!StringUtils.isNullOrEmpty(subtitleValue)) ? subtitleValue : "";
		
		thumbnailUrl = (!StringUtils.isNullOrEmpty(imageValue)) ? imageValue : "";
		synthesized = false;
		payload = itemPayload;
		type = item.optString("Type");

		CpmBase cpm = new CpmBase(itemPayload.getPayloadString()); 
		// Must run after type is assigned above, because computeCategory reads that field.
		category = computeCategory();
		// Smart label items keep their payload in obscured form
		if (category == Category.SmartLabel && !cpm.isObscured()) {
			payload = new Payload(cpm.getObscuredCpmPath(true));
		}

	}
	
}
