package quavero.appsshare;

/**
 * Holds one shareable item's display name, size in bytes and file path; equal by path.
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

		/** Entries are the same item when they name the same file, so a ticked entry can be
		 * removed by an equal one rebuilt on a reload. */
		@Override
		public boolean equals(Object other) {
			return other instanceof MediaEntry && path.equals(((MediaEntry) other).path);
		}

		@Override
		public int hashCode() {
			return path.hashCode();
		}

	}
