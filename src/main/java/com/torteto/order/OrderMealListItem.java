/*
 * Carries one meal of the order column and can be written into a Parcel, such as an Intent extra.
 * writeToParcel writes the fields in a fixed order and CREATOR reads them back in that same order
 * straight into the constructor, so the write order, the read order and the constructor's
 * parameter order must all stay the same.
 */
package com.torteto.order;

import android.os.Parcel;
import android.os.Parcelable;

public class OrderMealListItem implements Parcelable {

	private int id;
	private String title;
	private String img;
	private String price;
	private String unit;
	private String section;
	private String description;

	public OrderMealListItem(int id, String title, String img, String price, String unit,
			String section, String description) {
		this.id = id;
		this.title = title;
		this.img = img;
		this.price = price;
		this.unit = unit;
		this.section = section;
		this.description = description;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getImg() {
		return img;
	}

	public String getPrice() {
		return price;
	}

	public String getUnit() {
		return unit;
	}

	public String getSection() {
		return section;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are set.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(title);
		dest.writeString(img);
		dest.writeString(price);
		dest.writeString(unit);
		dest.writeString(section);
		dest.writeString(description);
	}

	/**
	 * Parcelable finds the reader under the name CREATOR; newArray gives an array of the asked
	 * size whose slots are null.
	 */
	public static final Parcelable.Creator<OrderMealListItem> CREATOR = new Parcelable.Creator<OrderMealListItem>() {
		public OrderMealListItem createFromParcel(Parcel in) {
			return new OrderMealListItem(in.readInt(), in.readString(), in.readString(),
					in.readString(), in.readString(), in.readString(), in.readString());
		}

		public OrderMealListItem[] newArray(int size) {
			return new OrderMealListItem[size];
		}
	};
}
