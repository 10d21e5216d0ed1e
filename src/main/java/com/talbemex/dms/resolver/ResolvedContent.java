/*
 * Turns a resolver's JSON reply into a payload, a correlation key, the raw text, a list of
 * ContentItem payoffs and an optional ProductDetail. parseJson drives the JSON path. It rejects
 * replies that lack a Result, a PayloadPath or at least one payoff, and passes each payoff object
 * along with the shared payload to ContentItem. The other constructors skip parsing and build a
 * single-item result directly from strings.
 */
package com.talbemex.dms.resolver;

import com.talbemex.dms.payload.Payload;

import java.util.ArrayList;
import java.util.List;

import app.resolver.ResolverUtils;

import reader.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResolvedContent {

	private final List<ContentItem> contentItems;
	private String correlationKey;
	private Payload payload;
	private String rawJson;
	private ProductDetail productDetail;

	/**
	 * The payload argument is assigned after parsing, so it replaces the payload derived from
	 * PayloadPath.
	 */
	public ResolvedContent(Payload payload, String json) throws ResolvedContentException {
		contentItems = new ArrayList<ContentItem>();

		parseJson(json);
		this.payload = payload;
	}

	private void parseJson(String json) throws ResolvedContentException {
		// A null json leaves every field except the list unset, and no exception is thrown.
		if (json != null) {
			JSONObject obj = null;
			try {
				obj = new JSONObject(json);
			} catch (JSONException e) {
				e.printStackTrace();
				throw new ResolvedContentException("Error parsing JSON");
			}

			// Built before the payoffs are read, because each ContentItem receives this payload.
			String payloadPath = obj.optString("PayloadPath", "");
			payload = new Payload(ResolverUtils.normalize(payloadPath));


			String result = obj.optString("Result", "");
			// The emptiness check below uses this second read of PayloadPath.
			String payphrase = obj.optString("PayloadPath", "");
			correlationKey = obj.optString("ServiceId", "");
			if (StringUtils.isNullOrEmpty(correlationKey)) {
				correlationKey = "";
			}

			rawJson = json;

			JSONArray payoffs = obj.optJSONArray("Payoffs");

			// Any one of these being empty or missing fails the whole reply; for example, a reply
			// with Result and PayloadPath but an empty Payoffs array throws.
			if (result.isEmpty() ||(payoffs == null)|| payphrase.isEmpty() || payoffs.length() == 0) {
				throw new ResolvedContentException("No json or payoffs");
			} else {
				JSONObject payoff;

				for (int x = 0; x < payoffs.length(); x++) {
					try {
						// Each element must be a JSON object for the cast to succeed.
						payoff = (JSONObject) payoffs.get(x);
					} catch (JSONException e) {
						e.printStackTrace();
						throw new ResolvedContentException("Error getting payoff");
					}
					contentItems.add(new ContentItem(payoff, payload));
				}
			}

			try {
				// ProductDetails is optional; without it productDetail stays null, which
				// getIsProductDetailAvailable reports.
				JSONObject productDetailsObject = obj.getJSONObject("ProductDetails");
				productDetail = new ProductDetail(productDetailsObject);
			} catch (JSONException e) {
				// no product detail
			}
		}
	}

	public List<ContentItem> getContentItems() {
		return contentItems;
	}

	/**
	 * Returns null rather than an empty list when no item has the category, so callers must check
	 * for null.
	 */
	public List<ContentItem> getContentItemsForCategory(ContentItem.Category category) {
		List<ContentItem> items = null;
		for (ContentItem item : contentItems) {
			if (item.getCategory() == category) {
				if (items == null) {
					items = new ArrayList<ContentItem>();
				}
				items.add(item);
			}
		}
		return items;
	}
	
	public String getCorrelationKey() {
		return correlationKey;
	}
	
	public boolean getIsProductDetailAvailable() {
		return productDetail != null;
	}
	
	public Payload getPayload() {
		return payload;
	}
	
	public ProductDetail getProductDetail() {
		return productDetail;
	}
	
	public String getRawJson() {
		return rawJson;
	}
	
	public ResolvedContent(String json) throws ResolvedContentException {
		contentItems = new ArrayList<ContentItem>();
		parseJson(json);
	}
	
	/**
	 * These direct constructors skip JSON parsing, leaving rawJson and productDetail null; this
	 * first one also leaves correlationKey null.
	 */
	public ResolvedContent(Payload payload, String headline, String description, String image, String url) {
		contentItems = new ArrayList<ContentItem>();
		this.payload = payload;
		contentItems.add(new ContentItem(headline, description, image, url, payload));
	}
	
	public ResolvedContent(Payload payload, String headline, String description, String image, String url, String correlationKey, boolean synthesized) {
		contentItems = new ArrayList<ContentItem>();
		this.payload = payload;
		this.correlationKey = correlationKey;
		contentItems.add(new ContentItem(headline, description, image, url, synthesized, payload));
	}
}
