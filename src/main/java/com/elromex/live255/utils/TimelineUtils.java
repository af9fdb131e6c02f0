/*
 * Formats timeline timestamps, durations and thumbnail sizes, builds image URLs and cache file
 * paths, and gets avatar, thumbnail and picture bitmaps either from files in the avatar and
 * thumbnail cache directories or by downloading them. Each load first tries the cache file. On a
 * miss, downloadImage or loadThumbnailImage start a DownloadImageTask, which fetches the URL off
 * the main thread, writes the decoded bitmap as a JPEG to the target path and reports back through
 * a NetImageHandler. The static sDownloadingUrlMap is shared state: it keys in-flight downloads by
 * URL, so a request for a URL already being fetched joins the first request's handler chain
 * instead of starting a second download. The ImageView helpers show what is cached at once and use
 * the view's tag to drop a late result meant for a URL the view is no longer waiting for.
 */
package com.elromex.live255.utils;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elromex.libbridge.CacheStore;
import com.elromex.live255.R;
import com.elromex.live255.model.PLTMedia;
import com.elromex.live255.service.AppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

// Constants and util-methods for displaying time-line items, and downloading and caching
// related images (avatar, thumbnail, picture).
public final class TimelineUtils {
	/**
	 * Log tag used by the avatar download failure message in setAvatarImageView.
	 */
	private static final String TAG = "TimelineUtils";
	public static final String INTENT_VIDEO_ITEM_KEY = "intent_video_item";

	private static final String IMAGE_TYPE_SUFFIX_JPEG = ".jpg";

	/**
	 * Screen density is read once, when the class is first loaded, so AppContext must already hold
	 * a context by then; setPictureImageView multiplies dp sizes by it to get pixels.
	 */
	private static final float sDisplayDensity = AppContext.getContext().getResources().getDisplayMetrics().density;
	/**
	 * Id of the logged-in user; cachedAvatar compares it with the requested user id to decide
	 * whether to try that user's own local avatar file first.
	 */
	private static String sLoginUserId = "";

	public static void setLoginUserId(String user) {
		sLoginUserId = user;
	}

	// Thumbnail size.
	private static final int kTimelineThumbnailWidth = 280;
	/**
	 * Together with the width, this forms the "_280x210" size suffix that makeThumbnailUrl appends
	 * to a play URL prefix.
	 */
	private static final int kTimelineThumbnailHeight = 210;
	// Pull to refresh delay in milliseconds.
	public static final int kPullToRefreshDelayMS = 500;

	public static final String kChannelSortKeyHot = "hot";
	public static final String kChannelSortKeyNew = "new";

	public static final String kChannelShow = "show";
	public static final String kChannelWeird = "weird";

	public static final String kChannelCute = "cute";
	public static final String kChannelSports = "sports";
	public static final String kChannelTalk = "talk";
	public static final String kChannelTravel = "travel";

	/**
	 * In-flight downloads keyed by URL; the value is the first handler that asked, which heads a
	 * chain of handlers for later requests of the same URL. Entries are added by downloadImage and
	 * loadThumbnailImage and removed by their task callbacks just before the chain is notified, so
	 * a request made after completion starts a fresh download. Those callbacks run on the main
	 * thread through AsyncTask.onPostExecute.
	 */
	private static HashMap<String, NetImageHandler> sDownloadingUrlMap = new HashMap<String, NetImageHandler>();

	// Check if video's title starts with a time in the format "yyyy-MM-dd HH:mm:ss".
	private static boolean isVideoTitleInTimeFormat(String videoTitle) {
		// Null and short titles fail at once. Only the first 19 characters are checked, so any
		// longer title that begins with the pattern passes. Positions 4 and 7 must be '-', 10 a
		// space, 13 and 16 ':', and all others ASCII digits; values are not range-checked, so a
		// month of 99 still passes.
		if (videoTitle == null) return false;

		final int timeStringLen = 19;
		// y y y y - M M - d d _ H H : m m : s s
		if (videoTitle.length() < timeStringLen) return false;
		for (int i = 0; i < timeStringLen; ++i) {
			switch (i) {
			case 4:
			case 7:
				// '-'
				if (videoTitle.charAt(i) != '-') return false;
				break;
			case 10:
				// ' '
				if (videoTitle.charAt(i) != ' ') return false;
				break;
			case 13:
			case 16:
				// ':'
				if (videoTitle.charAt(i) != ':') return false;
				break;
			default:
				// Digit ?
				if (videoTitle.charAt(i) < '0' || videoTitle.charAt(i) > '9') return false;
			}
		}
		return true;
	}

	// Make a short format string to display for interval from secondsSince1970 to now.
	public static String makeShortDisplayTime(Context ctx, long secondsSince1970) {
		// Both values are seconds since the epoch; a negative timestamp or one later than now gets
		// the "0 seconds ago" text below.
		long now = System.currentTimeMillis() / 1000;
		String displayTimeString;
		if (secondsSince1970 < 0 || now < secondsSince1970) {
			// Invalid.
			displayTimeString = String.format("0%s%s",
					ctx.getString(R.string.second), ctx.getString(R.string.time_ago));
			return displayTimeString;
		}

		long interval = now - secondsSince1970;

		// 1. For interval of at least 1 year, show the years followed by the "ago" suffix.
		// 2. For interval of at least 1 month, show the months followed by the "ago" suffix.
		// 3. For interval of at least 1 day, show the days followed by the "ago" suffix.
		// 4. For interval of at least 1 hour, show the wall clock time as "HH:mm".
		// 5. For interval of at least 1 minute, show minutes and seconds (seconds omitted when zero).
		// 6. For interval less than 1 minute, show the seconds.
		final long kOneYearSeconds = 365 * 60 * 60 * 24;
		final long kOneMonthSeconds = 30 * 60 * 60 * 24;
		final long kOneDaySeconds = 60 * 60 * 24;
		final long kOneHourSeconds = 60 * 60;
		final long kOneMinuteSeconds = 60;

		// Months count as 30 days and years as 365, tried from the largest unit down with integer
		// division. An interval of 35 days gives 35/365 = 0 years, then 35/30 = 1, so the text is
		// "1" plus the month and "ago" strings.
		long minSeconds = interval / kOneYearSeconds;
		if (minSeconds > 0) {
			displayTimeString = String.format("%d%s%s", minSeconds, ctx.getString(R.string.year),
					ctx.getString(R.string.time_ago));
			return displayTimeString;
		}

		minSeconds = interval / kOneMonthSeconds;
		if (minSeconds > 0) {
			displayTimeString = String.format("%d%s%s", minSeconds, ctx.getString(R.string.month),
					ctx.getString(R.string.time_ago));
			return displayTimeString;
		}

		minSeconds = interval / kOneDaySeconds;
		if (minSeconds > 0) {
			displayTimeString = String.format("%d%s%s", minSeconds, ctx.getString(R.string.day),
					ctx.getString(R.string.time_ago));
			return displayTimeString;
		}

		// hour, minute and second split the remainder under a day: an interval of 125 gives 0 h, 2
		// min, 5 s, which formats as "2" minute "5" second "ago".
		long hour = interval / kOneHourSeconds;
		long minute = (interval - kOneHourSeconds * hour) / kOneMinuteSeconds;
		long second = interval - kOneHourSeconds * hour - kOneMinuteSeconds * minute;

		// Unlike makeDisplayTime, an interval of one or more hours under a day shows the event's
		// clock time, not a count. An interval of 5400 seconds gives hour 1 and formats
		// secondsSince1970 itself as HH:mm in the default time zone.
		if (hour > 0) {
			// Use HH:MM as display format when interval greater than 1 hour.
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
			displayTimeString = sdf.format(new Date(secondsSince1970 * 1000));
		} else if (minute > 0) {
			if (second > 0) {
				displayTimeString = String.format("%d%s%d%s%s", minute, ctx.getString(R.string.minute),
						second, ctx.getString(R.string.second), ctx.getString(R.string.time_ago));
			} else {
				displayTimeString = String.format("%d%s%s", minute, ctx.getString(R.string.minute),
						ctx.getString(R.string.time_ago));
			}
		} else {
			displayTimeString = String.format("%d%s%s", second, ctx.getString(R.string.second),
					ctx.getString(R.string.time_ago));
		}
		return displayTimeString;
	}

	// Make a format string to display for secondsSince1970: an absolute date unless the video title
	// is in time format, otherwise the interval from secondsSince1970 to now.
	public static String makeDisplayTime(Context ctx, long secondsSince1970, String videoTitle) {
		String displayTimeString;

		// A title that does not start with a timestamp gets the "yyyy-MM-dd HH:mm" date of
		// secondsSince1970 in the default time zone; only timestamp-titled videos get the relative
		// text.
		if (!isVideoTitleInTimeFormat(videoTitle)) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
			displayTimeString = sdf.format(new Date(secondsSince1970 * 1000));
			return displayTimeString;
		}

		long now = System.currentTimeMillis() / 1000;
		// Same rule as makeShortDisplayTime: negative or future timestamps read "0 seconds ago".
		if (secondsSince1970 < 0 || now < secondsSince1970) {
			// Invalid.
			displayTimeString = String.format("0%s%s",
					ctx.getString(R.string.second), ctx.getString(R.string.time_ago));
			return displayTimeString;
		}

		long interval = now - secondsSince1970;

		// 1. For interval of at least 1 year, show the years followed by the "ago" suffix.
		// 2. For interval of at least 1 month, show the months followed by the "ago" suffix.
		// 3. For interval of at least 1 day, show the days followed by the "ago" suffix.
		// 4. For interval of at least 1 hour, show hours and minutes (minutes omitted when zero).
		// 5. For interval of at least 1 minute, show minutes and seconds (seconds omitted when zero).
		// 6. For interval less than 1 minute, show the seconds.
		final long kOneYearSeconds = 365 * 60 * 60 * 24;
		final long kOneMonthSeconds = 30 * 60 * 60 * 24;
		final long kOneDaySeconds = 60 * 60 * 24;
		final long kOneHourSeconds = 60 * 60;
		final long kOneMinuteSeconds = 60;

		long minSeconds = interval / kOneYearSeconds;
		if (minSeconds > 0) {
			displayTimeString = String.format("%d%s%s", minSeconds, ctx.getString(R.string.year),
					ctx.getString(R.string.time_ago));
			return displayTimeString;
		}

		minSeconds = interval / kOneMonthSeconds;
		if (minSeconds > 0) {
			displayTimeString = String.format("%d%s%s", minSeconds, ctx.getString(R.string.month),
					ctx.getString(R.string.time_ago));
			return displayTimeString;
		}

		minSeconds = interval / kOneDaySeconds;
		if (minSeconds > 0) {
			displayTimeString = String.format("%d%s%s", minSeconds, ctx.getString(R.string.day),
					ctx.getString(R.string.time_ago));
			return displayTimeString;
		}

		long hour = interval / kOneHourSeconds;
		long minute = (interval - kOneHourSeconds * hour) / kOneMinuteSeconds;
		long second = interval - kOneHourSeconds * hour - kOneMinuteSeconds * minute;

		// Here one or more hours under a day is shown as a count. An interval of 3720 gives hour
		// 1, minute 2, formatted as "1" hour "2" minute "ago", while 7200 drops the zero minutes
		// to "2" hour "ago"; seconds are not shown once there is an hour.
		if (hour > 0) {
			if (minute > 0) {
				displayTimeString = String.format("%d%s%d%s%s", hour, ctx.getString(R.string.hour),
						minute, ctx.getString(R.string.minute), ctx.getString(R.string.time_ago));
			} else {
				displayTimeString = String.format("%d%s%s", hour, ctx.getString(R.string.hour),
						ctx.getString(R.string.time_ago));
			}
		} else {
			if (minute > 0) {
				if (second > 0) {
					displayTimeString = String.format("%d%s%d%s%s", minute, ctx.getString(R.string.minute),
							second, ctx.getString(R.string.second), ctx.getString(R.string.time_ago));
				} else {
					displayTimeString = String.format("%d%s%s", minute, ctx.getString(R.string.minute),
							ctx.getString(R.string.time_ago));
				}
			} else {
				displayTimeString = String.format("%d%s%s", second, ctx.getString(R.string.second),
						ctx.getString(R.string.time_ago));
			}
		}
		return displayTimeString;
	}

	// Make thumbnail url from playUrlPrefix.
	public static String makeThumbnailUrl(String playUrlPrefix) {
		// A null prefix yields null rather than a URL; prefix "p" yields "p_280x210.jpg".
		return playUrlPrefix != null ? String.format("%s_%dx%d.jpg", playUrlPrefix,
				kTimelineThumbnailWidth, kTimelineThumbnailHeight) : null;
	}

	// Make m3u8 play url from playUrlPrefix.
	public static String makePlayUrl(String playUrlPrefix) {
		// There is no null check here, so a null prefix yields the text "null.m3u8".
		return playUrlPrefix + ".m3u8";
	}

	public static String buddyAvatarFullPath(String avatarUrl, String userId) {
		// Takes everything after the last '/' as the file name (the whole string if there is no
		// '/'), keeps its extension and adds ".jpg". URL ".../face.png" for user "42" gives
		// "<avatar dir>/buddy_42_face.png.jpg". avatarUrl must be non-null, and the directory
		// comes straight from CacheStore rather than the GlobalVarsPackage value.
		String avatarFileName = avatarUrl.substring(avatarUrl.lastIndexOf('/') + 1, avatarUrl.length());
		return String.format("%s/buddy_%s_%s.jpg", CacheStore.avatarCacheDirectory(), userId, avatarFileName);
	}

	public static void removeBuddyAvatarFile(String avatarUrl, String userId) {
		// Empty or null inputs are ignored, which also keeps a null URL away from
		// buddyAvatarFullPath; delete's result is not checked, so a missing file is silently
		// skipped.
		if (TextUtils.isEmpty(avatarUrl) || TextUtils.isEmpty(userId)) {
			return;
		}
		File file = new File(buddyAvatarFullPath(avatarUrl, userId));
		file.delete();
	}

	public static void loadBuddyAvatarImage(String avatarUrl, String userId, NetImageHandler imageHandler) {
		// A cache hit calls onSuccess synchronously on the caller's thread, and empty ids fail at
		// once with -1. Otherwise the download is saved under the buddy-prefixed path, where the
		// next cachedAvatar call finds it.
		Bitmap cachedBitmap = cachedAvatar(avatarUrl, userId);
		if (cachedBitmap != null) {
			imageHandler.onSuccess(cachedBitmap);
		} else if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(avatarUrl)) {
			imageHandler.onFailure(-1);
		} else {
			loadAvatarImageImpl(avatarUrl, buddyAvatarFullPath(avatarUrl, userId), imageHandler);
		}
	}

	/**
	 * Lookup order is the logged-in user's own avatar file (only when userId matches
	 * sLoginUserId), then the buddy-prefixed file, then the plain avatar file. A file that exists
	 * but does not decode ends the search with null: a broken own-avatar file is not followed by
	 * the buddy files, and a broken buddy file is not followed by the plain one.
	 */
	public static Bitmap cachedAvatar(String avatarUrl, String userId) {
		Bitmap rawBitmap = null;
		if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(avatarUrl)) {
			// Load the login user's own local avatar.
			if (TextUtils.equals(sLoginUserId, userId)) {
				String localPathAvatar = myOwnLocalAvatarImageName(userId);
				File file = new File(localPathAvatar);
				if (file.exists()) {
					try {
						return BitmapFactory.decodeFile(localPathAvatar);
					} catch (OutOfMemoryError e) {
						// Cannot read the file, perhaps file was broken.
						return rawBitmap;
					} catch (Exception e) {
						// Cannot read the file, perhaps file was broken.
						return rawBitmap;
					}
				}
			}
			// Load from the buddy avatar cache file.
			String fullPathAvatar = buddyAvatarFullPath(avatarUrl, userId);
			File file = new File(fullPathAvatar);
			if (file.exists()) {
				try {
					rawBitmap = BitmapFactory.decodeFile(fullPathAvatar);
				} catch (OutOfMemoryError e) {
					// Cannot read the file, perhaps file was broken.
				} catch (Exception e) {
					// Cannot read the file, perhaps file was broken.
				}
			} else {
				// Fall back to the plain avatar cache file.
				fullPathAvatar = avatarFullPath(avatarUrl, userId);
				file = new File(fullPathAvatar);
				if (file.exists()) {
					try {
						rawBitmap = BitmapFactory.decodeFile(fullPathAvatar);
					} catch (OutOfMemoryError e) {
						// Cannot read the file, perhaps file was broken.
					} catch (Exception e) {
						// Cannot read the file, perhaps file was broken.
					}
				}
			}
		}
		return rawBitmap;
	}

	public static void loadAvatarImage(String avatarUrl, String userId, NetImageHandler imageHandler)  {
		Bitmap cachedBitmap = cachedAvatar(avatarUrl, userId);
		if (cachedBitmap != null) {
			imageHandler.onSuccess(cachedBitmap);
		} else if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(avatarUrl)) {
			imageHandler.onFailure(-1);
		} else {
			loadAvatarImageImpl(avatarUrl, avatarFullPath(avatarUrl, userId), imageHandler);
		}
	}

	/**
	 * Append a handler to the chain of handlers waiting for the download of the given url.
	 *
	 * @param urlPrefix is the url being downloaded
	 * @param imageHandler is the handler to notify when the download finishes
	 */
	private static void makeImageHandlerChain(String urlPrefix, NetImageHandler imageHandler) {
		// The first requester stays the head, and each later one is spliced in right after it.
		// Requests A, B and C for one URL therefore give the chain A, C, B, and they are notified
		// in that order.
		NetImageHandler chainHead = sDownloadingUrlMap.get(urlPrefix);
		if (chainHead != null) {
			NetImageHandler chainHeadNext = chainHead.getNextHandler();
			chainHead.setNextHandler(imageHandler);
			imageHandler.setNextHandler(chainHeadNext);
		} else {
			sDownloadingUrlMap.put(urlPrefix, imageHandler);
		}
	}

	/**
	 * Walks from the head through each linked handler, passing the same bitmap to every one.
	 */
	private static void notifyImageHandlerChainOnSuccess(Bitmap bitmap, NetImageHandler imageHandler) {
		NetImageHandler chainHead = imageHandler;
		while (chainHead != null) {
			chainHead.onSuccess(bitmap);
			chainHead = chainHead.getNextHandler();
		}
	}

	private static void notifyImageHandlerChainOnFailure(NetImageHandler imageHandler) {
		NetImageHandler chainHead = imageHandler;
		while (chainHead != null) {
			// Every handler in the chain receives -1, which is the only error code this class
			// produces.
			chainHead.onFailure(-1);
			chainHead = chainHead.getNextHandler();
		}
	}

	public static String cachedConversationImageFullPath(String urlPrefix, int conversationId, int messageId) {
		// Conversation images are keyed "<conversationId>_<messageId>": ids 7 and 12 give
		// identifier "7_12", which makeFilenameWithIdentifier places in the thumbnail cache
		// directory.
		String imgKey = "" + conversationId + "_" + messageId;
		return makeFilenameWithIdentifier(imgKey, urlPrefix);
	}

	public static Bitmap cachedConversationImage(String urlPrefix, String thumbUrlPrefix, int conversationId, int messageId) {
		// A messageId of 0 switches to treating thumbUrlPrefix as a local file path and decoding
		// it directly; any other id looks up the cached file for "<conversationId>_<messageId>".
		return messageId == 0 ? cachedThumbnailImageImpl(thumbUrlPrefix) :
				cachedImageImpl(urlPrefix, "" + conversationId + "_" + messageId);
	}

	public static void loadConversationImage(String urlPrefix, int conversationId,
											 int messageId, NetImageHandler imageHandler) {
		// No cache check is made here, so the image is downloaded even if its cache file already
		// exists, unless a download of the same URL is already in flight.
		loadImageImpl(urlPrefix, "" + conversationId + "_" + messageId, imageHandler);
	}

	public static String cachedImageFullPath(String urlPrefix, String identifier) {
		return makeFilenameWithIdentifier(identifier, urlPrefix);
	}

	public static Bitmap cachedImage(String urlPrefix, String identifier) {
		return cachedImageImpl(urlPrefix, identifier);
	}

	public static void loadImage(String urlPrefix, String identifier, NetImageHandler imageHandler) {
		loadImageImpl(urlPrefix, identifier, imageHandler);
	}

	public static Bitmap cachedThumbnail(int videoId) {
		Bitmap thumbnail = null;
		try {
			// decodeFile yields null for a missing or undecodable file, so a thumbnail that was
			// never saved returns null.
			thumbnail = BitmapFactory.decodeFile(thumbnailFullPath(videoId));
		} catch (OutOfMemoryError e) {
			// Cannot read the file, perhaps file was broken.
		} catch (Exception e) {
			// Cannot read the file, perhaps file was broken.
		}
		return thumbnail;
	}

	public static void loadThumbnailImage(final String thumbnailUrl, final int videoId, final NetImageHandler imageHandler) {
		// Same dedup flow as downloadImage, but the file is written to the per-video path from
		// thumbnailFullPath so that cachedThumbnail can read it back by id. An empty URL fails
		// synchronously with -1.
		if (!TextUtils.isEmpty(thumbnailUrl)) {
			if (!sDownloadingUrlMap.containsKey(thumbnailUrl)) {
				sDownloadingUrlMap.put(thumbnailUrl, imageHandler);

				final String path = thumbnailFullPath(videoId);
				DownloadImageTask task = new DownloadImageTask(path, new NetImageHandler() {
					@Override
					public void onSuccess(Bitmap bitmap) {
						sDownloadingUrlMap.remove(thumbnailUrl);
						notifyImageHandlerChainOnSuccess(bitmap, imageHandler);
					}
					@Override
					public void onFailure(int errorCode) {
						sDownloadingUrlMap.remove(thumbnailUrl);
						notifyImageHandlerChainOnFailure(imageHandler);
					}
				});
				task.execute(thumbnailUrl);
			} else {
				// A request that joins an in-flight download gets the bitmap, but its own videoId
				// is ignored; the file is written only to the path of the request that started the
				// download.
				makeImageHandlerChain(thumbnailUrl, imageHandler);
			}
		} else {
			imageHandler.onFailure(-1);
		}
	}

	public static String tempImageFileName() {
		// Uses a fresh random UUID on each call, so each call gives a new name; nothing is created
		// on disk here.
		return String.format("%s/%s%s", GlobalVarsPackage.getThumbnailCacheDir(), UUID.randomUUID().toString(), IMAGE_TYPE_SUFFIX_JPEG);
	}

	public static String tempAvatarFileName() {
		return String.format("%s/%s%s", GlobalVarsPackage.getAvatarCacheDir(), UUID.randomUUID().toString(), IMAGE_TYPE_SUFFIX_JPEG);
	}

	public static String myOwnLocalAvatarImageName(String userId) {
		// The user's own avatar lives at "<avatar dir>/<userId>.jpg"; saveMyOwnLocalAvatarImage
		// writes it, and cachedAvatar reads it first for the logged-in user.
		return String.format("%s/%s%s", GlobalVarsPackage.getAvatarCacheDir(), userId, IMAGE_TYPE_SUFFIX_JPEG);
	}

	public static void saveMyOwnLocalAvatarImage(String userId, Bitmap bitmap) {
		// Overwrites any existing file with a quality-100 JPEG. An IOException is only printed, so
		// the caller gets no signal that the save failed.
		String localTempAvatarFileName = myOwnLocalAvatarImageName(userId);
		try {
			FileOutputStream fo = new FileOutputStream(localTempAvatarFileName);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fo);
			fo.flush();
			fo.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	public static Bitmap getMyOwnLocalAvatarImage(String userId) {
		// Returns null when the file is missing or cannot be decoded; decoding errors, including
		// running out of memory, are swallowed.
		Bitmap rawBitmap = null;
		try {
			String localTempAvatarFileName = myOwnLocalAvatarImageName(userId);
			rawBitmap = BitmapFactory.decodeFile(localTempAvatarFileName);
		} catch (OutOfMemoryError e) {
			// Cannot open file as a bitmap, perhaps the file was broken.
		} catch (Exception e) {
			// Cannot open file as a bitmap, perhaps the file was broken.
		}
		return rawBitmap;
	}

	public static String thumbnailFullPath(int videoId) {
		// Per-video thumbnail path: video 42 gives "<thumbnail dir>/42.jpg". loadThumbnailImage
		// writes to it and cachedThumbnail reads from it.
		return String.format("%s/%d%s", GlobalVarsPackage.getThumbnailCacheDir(), videoId, IMAGE_TYPE_SUFFIX_JPEG);
	}

	// Notify chain-handler when success or failure for getting NetImage from url.
	public static abstract class NetImageHandler {
		/**
		 * Reached on the main thread when called through DownloadImageTask, but synchronously on
		 * the caller's thread for cache hits and early failures.
		 */
		public abstract void onSuccess(Bitmap bitmap);
		/**
		 * err is -1 for every failure this class reports.
		 */
		public abstract void onFailure(int err);

		/**
		 * Link to the next handler waiting on the same URL; only makeImageHandlerChain sets it.
		 */
		private NetImageHandler mNextHandler;

		private NetImageHandler getNextHandler() {
			return mNextHandler;
		}

		private void setNextHandler(NetImageHandler imageHandler) {
			mNextHandler = imageHandler;
		}
	}

	public static String mediaDurationToDisplayText(int durationSeconds) {
		final int kSecondsPerHour = 3600;
		final int kSecondsPerMinute = 60;

		String durationText = "";

		// Zero or negative durations give an empty string. Under an hour the result is "MM:SS" (75
		// gives "01:15"); otherwise it is "H:MM:SS" (3725 gives "1:02:05").
		if (durationSeconds > 0) {
			int hour = durationSeconds / kSecondsPerHour;
			int minute = (durationSeconds - hour * kSecondsPerHour) / kSecondsPerMinute;
			int second = durationSeconds - hour * kSecondsPerHour - minute * kSecondsPerMinute;
			if (hour == 0) {
				durationText = String.format("%02d:%02d", minute, second);
			} else {
				durationText = String.format("%d:%02d:%02d", hour, minute, second);
			}
		}
		return durationText;
	}

	public static String thumbnailSizeString(int originWidth, int originHeight, int expectWidth, int maxHeight) {
		Point thumbnailSize = thumbnailSize(originWidth, originHeight, expectWidth, maxHeight);
		// An unchanged size gives an empty suffix, so the URL keeps the original image. Otherwise,
		// for 1280x720 into width 280, the suffix is "_280x157".
		return (thumbnailSize.x == originWidth && thumbnailSize.y == originHeight) ?
				"" :
				("_" + thumbnailSize.x + "x" + thumbnailSize.y);
	}

	public static Point thumbnailSize(int originWidth, int originHeight, int expectWidth, int expectMaxHeight) {
		Point thumbnailSize = new Point(originWidth, originHeight);
		// Only images wider than expectWidth are scaled, and in that branch originWidth is
		// positive, so the division is defined. For 1280x720 into width 280, 280*720/1280 = 157.5
		// is truncated to 157. The height clamp does not rescale the width, so 1280x2000 becomes
		// 280x210 (clamped from 437), while narrower images keep their width and only have their
		// height clamped.
		if (originWidth > 0 || originHeight > 0) {
			if (originWidth > expectWidth) {
				thumbnailSize.x = expectWidth;
				thumbnailSize.y = (int)(1.0f * (expectWidth * originHeight) / originWidth);
				if (thumbnailSize.y > expectMaxHeight) {
					thumbnailSize.y = expectMaxHeight;
				}
			} else {
				if (thumbnailSize.y > expectMaxHeight) {
					thumbnailSize.y = expectMaxHeight;
				}
			}
		}
		return thumbnailSize;
	}

	// Private utility functions.

	private static String avatarFullPath(String avatarUrl, String userId) {
		// Same file-name rule as buddyAvatarFullPath without the "buddy_" prefix: ".../face.png"
		// for user "42" gives "<avatar dir>/42_face.png.jpg".
		String avatarFileName = avatarUrl.substring(avatarUrl.lastIndexOf('/') + 1, avatarUrl.length());
		return String.format("%s/%s_%s.jpg", GlobalVarsPackage.getAvatarCacheDir(), userId, avatarFileName);
	}

	private static Bitmap cachedImageImpl(String urlPrefix, String identifier) {
		Bitmap bitmap = null;
		// An empty URL skips the lookup and returns null. The path depends on the URL's size
		// suffix, so one identifier at two sizes maps to two files.
		if (!TextUtils.isEmpty(urlPrefix)) {
			try {
				String filePath = makeFilenameWithIdentifier(identifier, urlPrefix);
				bitmap = BitmapFactory.decodeFile(filePath);
			} catch (OutOfMemoryError e) {
			} catch (Exception e) {
			}
		}
		return bitmap;
	}

	private static Bitmap cachedThumbnailImageImpl(String urlPrefix) {
		Bitmap bitmap = null;
		if (!TextUtils.isEmpty(urlPrefix)) {
			try {
				// The value is decoded as a file path, not fetched as a URL; only OutOfMemoryError
				// is caught here.
				String filePath = urlPrefix;
				bitmap = BitmapFactory.decodeFile(filePath);
			} catch (OutOfMemoryError e) {
			}
		}
		return bitmap;
	}

	private static void loadAvatarImageImpl(String avatarUrl, String imgFile, NetImageHandler imageHandler) {
		downloadImage(avatarUrl, imgFile, imageHandler);
	}

	private static void loadImageImpl(String urlPrefix, String identifier, NetImageHandler imageHandler) {
		// The cache path is derived before downloading, so the fetched image lands where
		// cachedImageImpl looks for it.
		String imgFile = makeFilenameWithIdentifier(identifier, urlPrefix);
		downloadImage(urlPrefix, imgFile, imageHandler);
	}

	private static void downloadImage(final String urlPrefix, final String localPath, final NetImageHandler imageHandler) {
		// There are three cases. An empty URL fails at once; a URL not in flight is registered and
		// downloaded; a URL already in flight joins the existing chain, and its localPath is not
		// used.
		if (TextUtils.isEmpty(urlPrefix)) {
			imageHandler.onFailure(-1);
		} else if (!sDownloadingUrlMap.containsKey(urlPrefix)) {
			sDownloadingUrlMap.put(urlPrefix, imageHandler);
			// The wrapper removes the map entry before notifying, so a handler that requests the
			// same URL again from its callback starts a new download instead of joining a finished
			// chain.
			DownloadImageTask task = new DownloadImageTask(localPath, new NetImageHandler() {
				@Override
				public void onSuccess(Bitmap bitmap) {
					sDownloadingUrlMap.remove(urlPrefix);
					notifyImageHandlerChainOnSuccess(bitmap, imageHandler);
				}
				@Override
				public void onFailure(int errorCode) {
					sDownloadingUrlMap.remove(urlPrefix);
					notifyImageHandlerChainOnFailure(imageHandler);
				}
			});
			task.execute(urlPrefix);
		} else {
			makeImageHandlerChain(urlPrefix, imageHandler);
		}
	}

	private static String parseImageSizeWithUrl(String imgUrl) {
		String imgSize = null;
		if (imgUrl != null) {
			// Takes the last '/'-separated segment, strips its extension and returns what follows
			// its last '_': ".../pic_280x210.jpg" gives "280x210". Any text after the last '_' is
			// taken, so "my_pic.jpg" gives "pic". A URL without '/' or a name without '_' gives
			// null.
			String[] sections = imgUrl.split("/");
			int len = sections.length;
			if (len > 1) {
				String fileName = sections[len - 1];
				int lastDotPos = fileName.lastIndexOf('.');
				// A file name without extension is used as a whole.
				String baseName = lastDotPos >= 0 ? fileName.substring(0, lastDotPos) : fileName;
				String[] prefixAndSize = baseName.split("_");
				if (prefixAndSize.length > 1) {
					imgSize = prefixAndSize[prefixAndSize.length - 1];
				}
			}
		}
		return imgSize;
	}

	// Make image cache file name with image request parameters.
	private static String makeFilenameWithIdentifier(String identifier, String urlPrefix) {
		// Identifier "7_12" with URL ".../pic_280x210.jpg" gives "<thumbnail
		// dir>/7_12_280x210.jpg"; with no size suffix the result is "<thumbnail dir>/7_12.jpg".
		String size = parseImageSizeWithUrl(urlPrefix);
		final String timelineImgFile;
		if (!TextUtils.isEmpty(size)) {
			timelineImgFile = GlobalVarsPackage.getThumbnailCacheDir() + "/" + identifier + "_" + size + ".jpg";
		} else {
			timelineImgFile = GlobalVarsPackage.getThumbnailCacheDir() + "/" + identifier + ".jpg";
		}
		return timelineImgFile;
	}

	/**
	 * Performs one fetch per instance. The URL is the first execute argument, the bitmap is
	 * decoded and re-encoded to mLocalImagePath in the background, and the result reaches
	 * mNetImageHandler on the main thread.
	 */
	private static class DownloadImageTask extends AsyncTask<Object, Void, Bitmap> {
		private NetImageHandler mNetImageHandler;
		private String mLocalImagePath;

		DownloadImageTask(String localImagePath, NetImageHandler netImageHandler) {
			super();
			mLocalImagePath = localImagePath;
			mNetImageHandler = netImageHandler;
		}

		@Override
		protected void onPreExecute() {
		}

		/**
		 * The file is always written as a quality-100 JPEG, whatever the source format. Any
		 * exception or OutOfMemoryError, including a stream that does not decode to a bitmap, ends
		 * in a null result, which onPostExecute reports as a failure.
		 */
		@Override
		protected Bitmap doInBackground(Object... params) {
			String urlPrefix = (String) params[0];
			URL url;
			Bitmap bitmap = null;
			try {
				url = new URL(urlPrefix);
				InputStream ins = url.openStream();

				bitmap = BitmapFactory.decodeStream(ins);
				ins.close();

				FileOutputStream fo = new FileOutputStream(mLocalImagePath);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fo);
				fo.close();
				return bitmap;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * A null bitmap is the only failure signal, and it maps to onFailure(-1).
		 */
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) {
				mNetImageHandler.onSuccess(bitmap);
			} else {
				mNetImageHandler.onFailure(-1);
			}
		}
	}

	// Global variable start.
	private static class GlobalVarsPackage {
		/**
		 * Each directory is fetched from CacheStore on first use and kept afterwards. The
		 * synchronized getters let concurrent first calls resolve it only once.
		 */
		private static String sAvatarCacheDir = null;
		private static String sThumbnailCacheDir = null;

		public static synchronized String getAvatarCacheDir() {
			if (sAvatarCacheDir == null) {
				sAvatarCacheDir = CacheStore.avatarCacheDirectory();
			}
			return sAvatarCacheDir;
		}

		public static synchronized String getThumbnailCacheDir() {
			if (sThumbnailCacheDir == null) {
				sThumbnailCacheDir = CacheStore.thumbnailCacheDirectory();
			}
			return sThumbnailCacheDir;
		}
	}
	// Global variable end.

	// Set avatar image view start.
	public static void setAvatarImageView(int userId, String avatarUrl, final ImageView imageView) {
		// Square avatar; same as the four-argument form with rounded set to false.
		setAvatarImageView(userId, avatarUrl, imageView, false);
	}

	/**
	 * Passes rounded as true, so every bitmap shown, cached, default or downloaded, goes through
	 * ImageUtil.getCircleBitmap.
	 */
	public static void setAvatarImageViewWithRoundedCorner(int userId, String avatarUrl, final ImageView imageView) {
		setAvatarImageView(userId, avatarUrl, imageView, true);
	}

	public static void setAvatarImageView(int userId, final String avatarUrl, final ImageView imageView, final boolean rounded) {
		// The int id becomes a string so it matches the ids in cache file names: 42 gives files
		// named "42_..." or "buddy_42_...".
		final String userIdStr = String.valueOf(userId);
		Bitmap avatarBitmap = TimelineUtils.cachedAvatar(avatarUrl, userIdStr);
		if (avatarBitmap != null) {
			if (rounded) {
				avatarBitmap = ImageUtil.getCircleBitmap(avatarBitmap);
			}
			imageView.setImageBitmap(avatarBitmap);
		} else {
			// On a miss, the per-user default avatar is shown at once, and any download is saved
			// to the plain avatar path.
			avatarBitmap = ImageUtil.getDefaultAvatar(userId);
			if (rounded) {
				avatarBitmap = ImageUtil.getCircleBitmap(avatarBitmap);
			}
			imageView.setImageBitmap(avatarBitmap);
			if (!TextUtils.isEmpty(avatarUrl)) {
				// The tag records which URL this view is waiting for. If the tag has since been
				// set to another URL, the late bitmap is dropped; once the bitmap is applied, the
				// tag is cleared.
				imageView.setTag(avatarUrl);
				loadAvatarImage(avatarUrl, userIdStr, new TimelineUtils.NetImageHandler() {
					@Override
					public void onSuccess(Bitmap bitmap) {
						String tag = (String)imageView.getTag();
						if (!TextUtils.isEmpty(tag) && avatarUrl.equals(tag)) {
							Bitmap bitmapChange = rounded ? ImageUtil.getCircleBitmap(bitmap) : bitmap;
							imageView.setImageBitmap(bitmapChange);
							imageView.setTag(null);
						}
					}
					@Override
					public void onFailure(int errorCode) {
						// A failure only logs; the default avatar stays shown and the tag stays
						// set.
						Log.d(TAG, "Fetch avatar failed: " + (avatarUrl != null ? avatarUrl : "null"));
					}
				});
			}
		}
	}

	public static void setPictureImageView(ImageView imageView, Point size, String urlPrefix,
			String identifier, boolean cuttingEdge) {
		ViewGroup.LayoutParams param = imageView.getLayoutParams();
		// size is in dp and is converted to pixels, so 140x105 at density 2.0 gives 280x210 px.
		// The view must already have layout params.
		param.width = Math.round(sDisplayDensity * size.x);
		param.height = Math.round(sDisplayDensity * size.y);
		imageView.setLayoutParams(param);
		setPictureImageView(imageView, urlPrefix, identifier, cuttingEdge);
	}

	public static void setPictureImageView(final ImageView imageRef,
			final String imageUrl, final String identifier, final boolean clippingEdge) {
		// Clearing the tag and image first stops an earlier download for this view from painting
		// over the new content, and keeps the old picture from showing while this one loads.
		imageRef.setTag(null);
		imageRef.setImageBitmap(null);

		if ((imageUrl != null) && (imageUrl.length() > 0)) {
			Bitmap picBitmap = cachedImage(imageUrl, identifier);
			if (picBitmap != null) {
				if (clippingEdge) {
					picBitmap = ImageUtil.clipBitmapBlackEdge(picBitmap);
				}
				// Marks the bitmap as baseline density, so the drawable made from it is scaled by
				// the screen density when drawn.
				picBitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
				imageRef.setImageBitmap(picBitmap);
			} else {
				imageRef.setTag(imageUrl);
				loadImage(imageUrl, identifier, new NetImageHandler() {
					@Override
					public void onSuccess(Bitmap bitmap) {
						String tag = (String)imageRef.getTag();
						if ((tag != null) && (tag.length() > 0) && imageUrl.equals(tag)) {
							if (clippingEdge) {
								bitmap = ImageUtil.clipBitmapBlackEdge(bitmap);
							}
							bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
							imageRef.setImageBitmap(bitmap);
						}
					}
					@Override
					public void onFailure(int errorCode) {
						String tag = (String)imageRef.getTag();
						// On failure the view is emptied only if it is still waiting for this URL.
						if ((tag != null) && (tag.length() > 0) && imageUrl.equals(tag)) {
							imageRef.setImageBitmap(null);
							imageRef.setTag(null);
						}
					}
				});
			}
		}
	}

	// Shall clipping the black edge of an image ?
	public static boolean needsCuttingEdge(PLTMedia media) {
		// True only for non-null media of type Video that is portrait.
		return (media != null) && (media.getType() == PLTMedia.PLTMediaType.Video) && media.isPortrait();
	}

	public static String getResizedImageUrl(String sourceUrl, Point size) {
		final String urlPattern = ".jpg";
		// Only a URL ending exactly in lower-case ".jpg" gets the size inserted: "a/b.jpg" with
		// 100x50 becomes "a/b_100x50.jpg", and other URLs come back unchanged. sourceUrl must be
		// non-null.
		if (sourceUrl.endsWith(urlPattern)) {
			String prefix = sourceUrl.substring(0, sourceUrl.length() - urlPattern.length());
			sourceUrl = String.format("%s_%dx%d%s", prefix, size.x, size.y, urlPattern);
		}
		return sourceUrl;
	}
	// Set avatar image view end.

	public static void addLongClickToSelectGesture(final TextView tv, final Context context) {
		tv.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// The highlight stays until the dialog is answered or cancelled; every path below
				// restores a transparent background.
				tv.setBackgroundResource(R.color.color_397cff);
				new AlertDialog.Builder(context).
						setItems(new String[] {
										context.getResources().getString(R.string.copy),
										context.getResources().getString(R.string.cancel)
								},
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Item 0 is the copy entry, which puts the view's full
										// text on the clipboard; any other choice only removes the
										// highlight.
										if (which == 0) {
											tv.setBackgroundResource(android.R.color.transparent);
											ClipboardManager cm = (ClipboardManager) context
													.getSystemService(Context.CLIPBOARD_SERVICE);
											cm.setText(tv.getText().toString());
										} else {
											tv.setBackgroundResource(android.R.color.transparent);
										}
									}
								}
                        )
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								tv.setBackgroundResource(android.R.color.transparent);
							}
						})
						.create().show();
				// Returning true consumes the long press, so the view's click listener does not
				// also fire.
				return true;
			}
		});
	}
}
