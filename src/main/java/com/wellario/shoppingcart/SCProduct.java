/*
 * Holds one cart entry: a name, an optional detail shown in brackets on the order page, a price
 * and a list of sub items. POProductOption extends it, so checked options can be added as sub
 * items. Several fields only have setters.
 */
package com.wellario.shoppingcart;

import java.util.ArrayList;

/** A product in the shopping cart; its sub items are the options chosen with it. */
public class SCProduct {
	private String ID;
	private String name;
	private String detail;
	private double price;
	private String pickUpAddress;
	private String URLImage;
	private String URLInfo;
	/**
	 * The list is final and only grows through addSubItem, which keeps duplicates. OrderFragment
	 * lists the sub items' names after the price.
	 */
	private final ArrayList<SCProduct> subItems = new ArrayList<SCProduct>();

	public void setID(String ID) {
		this.ID = ID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public void setPickUpAddress(String pickUpAddress) {
		this.pickUpAddress = pickUpAddress;
	}

	public void setURLImage(String URLImage) {
		this.URLImage = URLImage;
	}

	public void setURLInfo(String URLInfo) {
		this.URLInfo = URLInfo;
	}

	public ArrayList<SCProduct> getSubItems() {
		return subItems;
	}

	public void addSubItem(SCProduct item) {
		subItems.add(item);
	}
}
