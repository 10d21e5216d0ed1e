/*
 * Reads product facts from a JSON object into fields: ten string attributes, a certified flag and
 * a list of value/unit quantities. Parsing is lenient, so a missing or unreadable field is left at
 * its default instead of failing the whole object.
 */
package com.talbemex.dms.resolver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetail {
	
	/**
	 * Inner, non-static class, so each instance is tied to an enclosing ProductDetail; the JSON
	 * constructor needs both Value and Unit and throws if either is missing.
	 */
	public class ProductQuantity {
		public String mValue;
		public String mUnit;
		
		public ProductQuantity(String val, String unit) {
			mValue = val;
			mUnit = unit;
		}
		
		ProductQuantity(JSONObject jobject) throws JSONException {
			mValue = jobject.getString("Value");
			mUnit = jobject.getString("Unit");
		}
	}

	private String brand;
	private String brandOwner;
	private String color;
	private String description;
	private String flavor;
	private String imageUrl;
	private String productName;
	private final List<ProductQuantity> quantities;
	private String scent;
	private String size;
	private String subBrand;
	private boolean certified;
	
	ProductDetail(JSONObject obj) {
		// Defaults to false, so a missing or unreadable IsCertified leaves the product
		// uncertified.
		certified = false;
		try {
			certified = obj.getBoolean("IsCertified");
		} catch (JSONException e) {
			/* leave field at the default value */
		}
		
		quantities = new ArrayList<ProductQuantity>();
		
		brand = readString(obj, "Brand");
		brandOwner = readString(obj, "BrandOwner");
		productName = readString(obj, "ProductName");
		subBrand = readString(obj, "SubBrand");
		description = readString(obj, "Description");
		color = readString(obj, "Color");
		flavor = readString(obj, "Flavor");
		scent = readString(obj, "Scent");
		size = readString(obj, "Size");
		imageUrl = readString(obj, "ImageUrl");
		
		// Load up the quantities
		try {
			// A missing Quantities leaves the list empty. Any element that lacks Value or Unit is
			// dropped while the rest are kept, so for three entries where the second lacks Unit,
			// the list holds two.
			JSONArray jarray = obj.getJSONArray("Quantities");
			for (int i = 0; i < jarray.length(); i++) {
				ProductQuantity pq = null;
				try {
					pq = new ProductQuantity(jarray.getJSONObject(i));
				} catch (JSONException e) {
					// just skip it
				}
				if (pq != null) {
					quantities.add(pq);
				}
			}
		} catch (JSONException e) {
			// skip it
		}
	}
	
	/**
	 * getString throws for an absent key; catching it here leaves that field null instead of
	 * aborting the constructor.
	 */
	private String readString(JSONObject jobject, String key) {
		String string = null;
		try {
			string = jobject.getString(key);
		} catch (JSONException e) {
			// missing value stays null
		}
		return string;
	}
	
	public String getBrand() {
		return brand;
	}
	
	public String getBrandOwner() {
		return brandOwner;
	}
	
	public String getColor() {
		return color;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getFlavor() {
		return flavor;
	}
	
	public String getImageUrl() {
		return imageUrl;
	}
	
	public String getProductName() {
		return productName;
	}
	
	/**
	 * Returns the internal list itself, so changes made by callers are seen by this object.
	 */
	public List<ProductQuantity> getQuantityList() {
		return quantities;
	}

	public String getScent() {
		return scent;
	}
	
	public String getSize() {
		return size;
	}
	
	public String getSubBrand() {
		return subBrand;
	}
	
	public boolean isCertified() {
		return certified;
	}

}
