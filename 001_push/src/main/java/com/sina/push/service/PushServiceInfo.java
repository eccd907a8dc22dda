/*
 * Carries the identity and state of one push service instance as a Parcelable, so it can cross
 * process boundaries. writeToParcel and CREATOR must keep the same field order: state ordinal, app
 * id, package name, action, creation time. Equality and hash code depend only on the package name.
 * So two infos for the same package compare equal whatever their app id, action or state.
 */
package com.sina.push.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 客户端代理服务信息对象
 */
public class PushServiceInfo implements Parcelable {
	private SinaPushService.ServiceState mState;//服务状态
	private String mAppId;//服务所服务的客户端的appid
	private String mAppPackageName;//服务所隶属的客户端包名
	private String mAction;//服务用intent过滤时的action
	private long createTime;//服务创建时间
	
	public int describeContents() {
		return 0;
	}
	public void writeToParcel(Parcel dest, int flags) {
		// mState must be set before writing. The reader indexes ServiceState.values() with this
		// ordinal, so both processes need the same order of enum constants.
		dest.writeInt(mState.ordinal());
		dest.writeString(mAppId);
		dest.writeString(mAppPackageName);
		dest.writeString(mAction);
		dest.writeLong(createTime);
	}
	
	public static final Parcelable.Creator<PushServiceInfo> CREATOR = new Parcelable.Creator<PushServiceInfo>() {
		public PushServiceInfo createFromParcel(Parcel source) {
			PushServiceInfo info = new PushServiceInfo();
			info.setState(SinaPushService.ServiceState.values()[source.readInt()]);
			info.setAppId(source.readString());
			info.setAppPackageName(source.readString());
			info.setAction(source.readString());
			info.setCreateTime(source.readLong());
			return info;
		}
		
		public PushServiceInfo[] newArray(int size) {
			return new PushServiceInfo[size];
		}
	};

	public SinaPushService.ServiceState getState() {
		return mState;
	}

	public void setState(SinaPushService.ServiceState mState) {
		this.mState = mState;
	}

	public String getAppId() {
		return mAppId;
	}

	public void setAppId(String mAppId) {
		this.mAppId = mAppId;
	}

	public String getAction() {
		return mAction;
	}

	public void setAction(String mAction) {
		this.mAction = mAction;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
	public String getAppPackageName() {
		return mAppPackageName;
	}
	public void setAppPackageName(String appPackageName) {
		this.mAppPackageName = appPackageName;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj == null)
			return false;
		
		if (obj instanceof PushServiceInfo) {
			// Requires this object's package name to be non-null. App id, action, state and
			// creation time are ignored.
			return mAppPackageName.equals(((PushServiceInfo) obj).getAppPackageName());
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// Hashes the same single field that equals compares, so infos for one package land in the
		// same hash bucket.
		return mAppPackageName != null ? mAppPackageName.hashCode() : 0;
	}
}
