/*
 * Carries one message id between components as a Parcelable; writeToParcel and CREATOR must write
 * and read fields in the same order, so any new field has to be added to both.
 */
package com.sina.push.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ClickFeedBean implements Parcelable  {
  private String msgId;

  public String getMsgId() {
    return msgId;
  }

  public void setMsgId(String msgId) {
    this.msgId = msgId;
  }

  @Override
  public int describeContents() {

    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(msgId);  
  }
  
  public static final Parcelable.Creator<ClickFeedBean> CREATOR = new Creator<ClickFeedBean>() {

    @Override
    public ClickFeedBean createFromParcel(Parcel source) {
      ClickFeedBean cfb = new ClickFeedBean();
      cfb.setMsgId(source.readString());
      return cfb;
    }

    @Override
    public ClickFeedBean[] newArray(int size) {
      return new ClickFeedBean[size];
    }
  };

}
