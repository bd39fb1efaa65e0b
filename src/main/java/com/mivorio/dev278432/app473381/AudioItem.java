package com.mivorio.dev278432.app473381;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset of the app, a remote audio file, a live stream, or a playlist
 * URL (.pls / .m3u) that expands into its streams.
 */
public class AudioItem implements Parcelable {

	/** What a track is; its name in a station's track_types array is the lower-case constant name. */
	enum Type {
		/**
		 * The constant names are written to parcels and read back with valueOf, so renaming a
		 * constant changes what older parcels decode to.
		 */
		ASSET, FILE, STREAM, PLAYLIST;

		boolean isLiveStream() {
			return this == STREAM;
		}

		/** The type named by a track_types entry; an unknown name is a remote file. */
		static Type of(String name) {
			for (Type type : values()) {
				// Case is ignored: "Stream" and "stream" both give STREAM.
				if (type.name().equalsIgnoreCase(name)) {
					return type;
				}
			}
			// A null name also ends up here, because equalsIgnoreCase(null) is false.
			return FILE;
		}
	}

	/**
	 * Every call to empty() returns this same object, so callers must not change its fields.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

	String title;
	String description;
	String uri;
	String artist = "";
	String album = "";
	String year = "";
	Type type;

	AudioItem(String title, String description, String uri, Type type) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.type = type;
	}

	/** The shared item that stands for "no track". */
	static AudioItem empty() {
		return EMPTY;
	}

	boolean isAsset() {
		return type == Type.ASSET;
	}

	/** A track on a web server, which can be shared as a link. */
	boolean isRemote() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** A remote track that the offline cache can fetch. */
	boolean isDownloadable() {
		// An asset never counts as downloadable, even when its uri starts with http.
		return !isAsset() && isRemote();
	}

	/** The same track: same uri and type. */
	boolean isSameAs(AudioItem other) {
		// Title, description and tags are ignored; two items with the same uri but different types
		// are different tracks.
		return other != null && type == other.type && (uri == null ? other.uri == null : uri.equals(other.uri));
	}

	static boolean areSame(AudioItem a, AudioItem b) {
		return a == null ? b == null : a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(description);
		out.writeString(uri);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The type is passed as null here and set last, because the fields must be read in the
			// order writeToParcel wrote them, and the type comes last.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
