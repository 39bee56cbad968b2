package quavero.appsshare;

/**
 * Holds one shareable item's display name, size in bytes and file path.
 */
public class MediaEntry{
		public String path;
		public String name;
		public long size;
		public MediaEntry(String name, long size,String path) {
			super();
			this.path = path;
			this.name = name;
			this.size = size;
		}

	}
