/*
 * Holds one About or licence entry's name, text, link and image name so that it can be passed
 * between Android components as a Parcelable. writeToParcel writes the four strings, and CREATOR
 * rebuilds an element from them through the private Parcel constructor.
 */
package de.quavatra.eticketinfo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the About and licence lists, read by Gson from the raw JSON resources.
 */
public class AboutInfoElement implements Parcelable {
    private String name;
    private String text;
    private String url;
    private String imageName;

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so a new field has to be
     * added at the same place in both methods.
     */
    private AboutInfoElement(Parcel in) {
        name = in.readString();
        text = in.readString();
        url = in.readString();
        imageName = in.readString();
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }

    public String getImageName() {
        return imageName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(text);
        dest.writeString(url);
        dest.writeString(imageName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AboutInfoElement> CREATOR = new Creator<AboutInfoElement>() {
        @Override
        public AboutInfoElement createFromParcel(Parcel in) {
            return new AboutInfoElement(in);
        }

        @Override
        public AboutInfoElement[] newArray(int size) {
            return new AboutInfoElement[size];
        }
    };
}
