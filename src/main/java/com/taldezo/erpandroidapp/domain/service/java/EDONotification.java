/*
 * Stores a notification's text, date and read flag, and flattens them into an Android Parcel and
 * back. writeToParcel and the Parcel constructor have to write and read the same fields in the
 * same order (string, long, byte), or every later field shifts. CREATOR is the hook the Parcelable
 * contract calls to rebuild single instances and arrays.
 */
package com.taldezo.erpandroidapp.domain.service.java;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * A notification to the student. Parcelable, so a list of them can travel in a Bundle.
 */
public class EDONotification implements Parcelable {
    /**
     * writeLong has no null, so a null date is written as this value and turned back into null on
     * read. A Date whose time is exactly Long.MIN_VALUE also reads back as null.
     */
    private static final long NO_DATE = Long.MIN_VALUE;

    private String text;
    private Date date;
    private boolean read;

    public EDONotification() {
    }

    protected EDONotification(Parcel in) {
        text = in.readString();
        long time = in.readLong();
        date = time == NO_DATE ? null : new Date(time);
        // read travels as one byte, 1 or 0, and any nonzero byte reads back as true.
        read = in.readByte() != 0;
    }

    public static final Creator<EDONotification> CREATOR = new Creator<EDONotification>() {
        @Override
        public EDONotification createFromParcel(Parcel in) {
            return new EDONotification(in);
        }

        @Override
        public EDONotification[] newArray(int size) {
            return new EDONotification[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero declares that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeLong(date == null ? NO_DATE : date.getTime());
        dest.writeByte((byte) (read ? 1 : 0));
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
