/*
 * Keeps an ordered list of image frames, each with a URI, a pixel size and a delay, and lets the
 * user build, reorder, time and encode it into an animation. Frames come from a gallery screen
 * (request 3) or from a picked video: the video picker (request 9) leads to a preview screen
 * (request 10), and that screen's result starts a frame extraction task. The drag-sort list, its
 * thumbnail adapter and the large preview all read the shared frames list and selectedIndex, and
 * the preview owns one decoded bitmap at a time in currentBitmap. Most dialogs and every started
 * activity disable the controls first, and they are enabled again by a dialog button or at the
 * start of onActivityResult. Screen size is read from preferences or measured once in onCreate,
 * and it drives all thumbnail and preview sampling, so it must be set before any frame is shown.
 */
package jp.selsalia.apngmaker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortListView;

import com.mobeta.android.dslv.DragSortController;

import app.core.ApngEncodeTask;
import app.core.AppStrings;
import app.core.ConfigUtils;
import app.core.DelayInputConfirmListener;
import app.core.DisplayConfig;
import app.core.FrameInfo;
import app.core.LicenseClickListener;
import app.core.LruBitmapCache;
import app.core.MainClearClickListener;
import app.core.MainBackKeyListener;
import app.core.MainPreviewClickListener;
import app.core.MainClearListClickListener;
import app.core.MainBatchDelayClickListener;
import app.core.MainDialogCancelListener;
import app.core.MainDialogDismissListener;
import app.core.support.MainImageClickListener;
import app.core.support.MainItemLongClickListener;
import app.core.MainItemSelectListener;
import app.core.MainKeyListener;
import app.core.support.MainPlayClickListener;
import app.core.MainLoopClickListener;
import app.core.MainDelayClickListener;
import app.core.support.MainReverseClickListener;
import app.core.support.MainVideoClickListener;
import app.core.VideoFrameExtractTask;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements AppStrings to reach its two-element localized string arrays; every lookup uses index
 * 0 when the default locale equals Locale.JAPAN and index 1 otherwise.
 */
public class MainActivity extends Activity implements AppStrings{
	
	//メンバ変数
	// 最大画像サイズ
	public int maxImageSize;
	/**
	 * A single reused object: addFrame overwrites its fields and hands it to the FrameInfo
	 * constructor for every frame added.
	 */
	public FrameInfo frameTemplate;
	/**
	 * The decoded preview of the selected frame, owned here; clearPreview and loadPreview recycle
	 * it before it is dropped or replaced.
	 */
	public Bitmap currentBitmap;
	public ImageView previewImage;
	public TextView imageSourceText,positionText;
	public ImageButton playButton,reverseButton,clearButton,licenseButton;
	public TextView batchDelayText,defaultDelayText,loopCountText;
	public DragSortListView frameListView;
	public PhotoDataAdapter frameAdapter;
	/**
	 * List order is the animation order, and drops, removals, batch delays and encoding all read
	 * or change this one list.
	 */
	public final List<FrameInfo> frames = new ArrayList<FrameInfo>();
	// ピッカーから動画を選択した時にURIを保持する
	public Uri videoUri;
	public String licenseText;
	public Context appContext;
	// フレーム選択
	public int selectedIndex;
	/**
	 * Delay given to each frame added from the gallery; a value of 0 is shown as the unit alone.
	 */
	public int defaultDelay;
	/**
	 * Loaded from and saved to the SP_NAME_LOOP preferences under SP_KEY_LOOP, and passed to the
	 * encode task.
	 */
	public int loopCount;
	// ダイアログからの呼び出し/解除用
	public int pendingIndex;
	
	/**
	 * Example: frames [A,B,C,D] dragged from 0 to 2; remove(0) leaves [B,C,D], add(2, A) gives
	 * [B,C,A,D], and the selection follows A to index 2.
	 */
	public DragSortListView.DropListener dropListener =
	new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			if (from != to) {
				// Moves the dragged frame to where it was dropped; the frames between shift by one.
				frames.add(to, frames.remove(from));
				selectedIndex = to;
				frameAdapter.notifyDataSetChanged();
				loadPreview(getFrameUri(selectedIndex));
			}
		}
	};
	
	/**
	 * Example with four frames and index 3 selected: removing row 1 moves the selection to 2 on
	 * the same frame; removing row 3 itself leaves 3 ≥ 3, so it becomes 2, the new last frame.
	 */
	public DragSortListView.RemoveListener removeListener =
	new DragSortListView.RemoveListener() {
		@Override
		public void remove(int which) {
			frames.remove(which);
			// A row removed above the selection moves it up with its frame.
			if (which < selectedIndex) {
				selectedIndex--;
			}
			// The selection stays inside the list; with no frame left the preview is cleared.
			if (selectedIndex >= getFrameCount()) {
				selectedIndex = Math.max(0, getFrameCount() - 1);
			}
			frameAdapter.notifyDataSetChanged();
			// Clearing first matters when the list is now empty, since refreshPreview loads
			// nothing with zero frames and the old image would stay.
			clearPreview();
			refreshPreview();
		}
	};
	
	// PhotoDataAdapterクラス
	// viewHolderというインナークラスを内包
	public class PhotoDataAdapter extends BaseAdapter {
		public LayoutInflater inflater;
		/**
		 * Keyed by frame URI; it is built lazily in getView and set to null before encoding,
		 * previewing or picking, so the next getView starts a fresh one.
		 */
		public LruBitmapCache thumbCache;
		
		public PhotoDataAdapter() {
			super();
			this.inflater = (LayoutInflater) getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return getFrameCount();
		}
		
		@Override
		public Object getItem(int position) {
			// Returns null past the end, and getView leaves such a row unfilled.
			if(getFrameCount() <= position) return null;
			return frames.get(position);
		}
		
		@Override
		public long getItemId(int id) {
			// Uses the row position as the id, so ids change when frames are reordered.
			return id;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Created here with the argument 50 because several methods null it out and rows may
			// still be drawn afterwards.
			if (thumbCache == null) {
				thumbCache = new LruBitmapCache(50);
			}
			// A recycled row keeps its ViewHolder in its tag, so the child views are looked up
			// only when a row is first inflated.
			if (convertView == null) {
				// Viewオブジェクトの取得
				convertView = inflater.inflate(R.layout.photo_data_items, null);
				
				holder = new ViewHolder();
				// View内のTextViewの取得
				holder.indexText = (TextView)convertView.findViewById(R.id.photo_data_tv_item_num);
				holder.thumbView = (ImageView)convertView.findViewById(R.id.photo_data_iv_item_thumb);
				holder.resolutionText = (TextView)convertView.findViewById(R.id.photo_data_tv_item_resolution);
				holder.delayText = (TextView)convertView.findViewById(R.id.photo_data_tv_item_delay);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			FrameInfo photo = (FrameInfo) getItem(position);
			if (photo != null) {
				// Row numbers are one-based to match the batch-delay start and end fields.
				holder.indexText.setText(String.valueOf(position + 1));
				StringBuilder sb = new StringBuilder();
				sb.append(photo.width).append(" x ").append(photo.height);
				holder.resolutionText.setText(sb);
				sb = new StringBuilder();
				// A delay of 0 shows only the unit text, the same rule as the default-delay label.
				if ((photo.delay) > 0) sb.append(photo.delay);
				sb.append(DELAY_UNIT[Locale.getDefault().equals(Locale.JAPAN) ? 0 : 1]);
				holder.delayText.setText(sb);
				if(photo.uri != null){
					// If the decode fails, the ImageView is cleared, so a recycled row does not keep
					// showing the previous row's thumbnail.
					Bitmap bmpThumb = thumbCache.get(photo.uri);
					if (bmpThumb == null) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						// The first pass reads only the image bounds so the sample size can be
						// chosen before any pixels are decoded.
						options.inJustDecodeBounds = true;
						try {
							InputStream is = getContentResolver().openInputStream(photo.uri);
							BitmapFactory.decodeStream(is, null, options);
							is.close();
						} catch (IOException e) {
						}
						// Wide or square images are sampled against one eighth of the screen
						// width, tall ones against one sixteenth of its height; with width 1080
						// the target is 135, so a 4000-pixel-wide image gets 4000 / 135 = 29.
						if (options.outWidth >= options.outHeight) {
							if (options.outWidth > (DisplayConfig.width / 8)) {
								options.inSampleSize = options.outWidth / (DisplayConfig.width / 8);
							}
						} else {
							if (options.outHeight > (DisplayConfig.height / 16)) {
								options.inSampleSize = options.outHeight / (DisplayConfig.height / 16);
							}
						}
						
						options.inJustDecodeBounds = false;
						// RGB_565 uses two bytes per pixel and keeps no alpha, which keeps cached
						// thumbnails small.
						options.inPreferredConfig = Bitmap.Config.RGB_565;
						
						try {
							InputStream is = getContentResolver().openInputStream(photo.uri);
							bmpThumb = BitmapFactory.decodeStream(is, null, options);
							is.close();
						} catch (IOException e) {
						}
						if (bmpThumb != null) {
							holder.thumbView.setImageBitmap(bmpThumb);
							// Only successful decodes are cached, so a failed URI is tried again
							// on each redraw.
							thumbCache.put(photo.uri, bmpThumb);
						} else {
							holder.thumbView.setImageBitmap(null);
						}
					} else {
						holder.thumbView.setImageBitmap(thumbCache.get(photo.uri));
					}
					
					
				}
			}
			return convertView;
			
		} // getView end
		
		// ViewHolderクラス
		public class ViewHolder {
			public TextView indexText;
			public ImageView thumbView;
			public TextView resolutionText;
			public TextView delayText;
			public ViewHolder() {}
		}
		
	} // PhotoDataAdapterクラス end
	
	/**
	 * Does nothing with an empty list; otherwise it disables the controls and shows a
	 * non-cancelable confirm whose OK and Cancel go to the list-clearing and cancel listeners.
	 */
	public static void showClearDialog(MainActivity activity) {
		if (activity.getFrameCount() > 0) {
			activity.setControlsEnabled(false);
			new AlertDialog.Builder(activity)
			.setCancelable(false)
			.setMessage(CLEAR_CONFIRM[Locale.getDefault().equals(Locale.JAPAN) ? 0 : 1])
			.setPositiveButton(R.string.ok, new MainClearListClickListener(activity))
			.setNegativeButton(R.string.cancel, new MainDialogCancelListener(activity))
			.setOnKeyListener(new MainKeyListener(activity))
			.show();
		}
	}
	
	public static void showDelayDialog(MainActivity activity, int index) {
		// The index is kept on the activity and also picks the dialog title from the locale's row
		// of DELAY_TITLE, so it must fall within that row.
		activity.pendingIndex = index;
		final EditText delayText = new EditText(activity);
		delayText.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Limits input to five digits; parsing and checking the value happen in
		// DelayInputConfirmListener.
		delayText.setFilters(new InputFilter[] {
			new InputFilter.LengthFilter(5) });
		new AlertDialog.Builder(activity)
		.setTitle(DELAY_TITLE[Locale.getDefault().equals(Locale.JAPAN) ? 0 : 1][activity.pendingIndex])
		.setMessage(DELAY_MESSAGE[Locale.getDefault().equals(Locale.JAPAN) ? 0 : 1])
		.setView(delayText)
		.setPositiveButton(R.string.ok, new DelayInputConfirmListener(activity, delayText))
		.setNegativeButton(activity.getString(R.string.cancel), new MainDialogDismissListener(activity))
		.setOnKeyListener(new MainBackKeyListener(activity))
		.show();
	}
	
	/**
	 * These static wrappers let code that holds only a MainActivity reference call its instance
	 * methods.
	 */
	public static void showToast(MainActivity activity, String[] toastMessage) {
		activity.showToast(toastMessage);
	}
	
	public static boolean applyBatchDelay(MainActivity activity, EditText startText, EditText endText, int delay) {
		return activity.applyBatchDelay(startText, endText, delay);
	}
	
	public static void clearPreview(MainActivity activity) {
		activity.clearPreview();
	}
	
	public static void openGallery(MainActivity activity) {
		activity.openGallery();
	}
	
	public static void pickVideo(MainActivity activity) {
		activity.pickVideo();
	}
	
	/**
	 * Fills the shared frameTemplate in place; callers must use it before the next call, as
	 * addFrame does.
	 */
	public void setFrameTemplate(int width, int height, Uri uri, int delay) {
		this.frameTemplate.width = width;
		this.frameTemplate.height = height;
		this.frameTemplate.uri = uri;
		this.frameTemplate.delay = delay;
	}
	
	public int getFrameWidth(int position) {
		// Returns 0 for an empty list and falls back to frame 0 for a position past the end; with
		// three frames, position 5 reads frame 0. The three getters below follow the same rule,
		// except that getFrameUri returns null when empty.
		if (this.frames.size() == 0) return 0;
		if (frames.size() <= position) position = 0;
		return this.frames.get(position).width;
	}
	
	public int getFrameHeight(int position) {
		if (this.frames.size() == 0) return 0;
		if (frames.size() <= position) position = 0;
		return this.frames.get(position).height;
	}
	
	public Uri getFrameUri(int position) {
		if (this.frames.size() == 0) return null;
		if (frames.size() <= position) position = 0;
		return this.frames.get(position).uri;
	}
	
	public int getFrameDelay(int position) {
		if (this.frames.size() == 0) return 0;
		if (frames.size() <= position) position = 0;
		return this.frames.get(position).delay;
	}
	
	// 開始・終了番号の範囲のフレームにディレイを一括設定する
	public final boolean applyBatchDelay(EditText startText, EditText endText, int delay) {
		// Example with five frames: start "0" and end "9" become 1 and 5, so every frame gets the
		// delay; start "6" or start "3" with end "2" returns false; a start of "-2" becomes 1, and
		// an end of "0" is then below it, so false.
		boolean startValid = false;
		try {
			Integer.parseInt(startText.getText().toString());
			startValid = true;
		} catch (NumberFormatException e) {
		}
		if (startValid) {
			// The text has already parsed, so parseInt cannot fail here. Start is 1-based. A start
			// past the last frame is rejected, and a start below 1 is raised to 1.
			int start = Integer.parseInt(startText.getText().toString());
			if (start > getFrameCount()) {
				return false;
			}
			if (start < 1) {
				start = 1;
			}
			boolean endValid = false;
			try {
				Integer.parseInt(endText.getText().toString());
				endValid = true;
			} catch (NumberFormatException e) {
			}
			if (endValid) {
				int end = Integer.parseInt(endText.getText().toString());
				// The end is compared after the start has been raised to 1, so any end below 1 is
				// rejected.
				if (end < start) {
					return false;
				}
				if (end > getFrameCount()) {
					end = getFrameCount();
				}
				// Converts the one-based inclusive range to list indices.
				start--;
				end--;
				for (; start <= end; start++) {
					frames.get(start).delay = delay;
				}
				// Redraws the delay column; the preview is left as it is.
				frameAdapter.notifyDataSetChanged();
				return true;
			}
		}
		// Start or end did not parse, so no frame was changed.
		return false;
	}
	
	/**
	 * Request code 0 is the storage request made in onCreate; any other code, or any result not
	 * granted, shows a toast and closes the activity.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode,
	final String[] permissions, final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 0) {
			// An empty grantResults array leaves this true, so the activity stays open.
			boolean granted = true;
			for (int grantResult : grantResults) {
				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					granted = false;
				}
			}
			if (granted) {
				return;
			}
		}
		// 許可されなかった場合
		showToast(PERMISSION_DENIED);
		finish();
	}
	
	/**
	 * Selects the new frame but does not notify the adapter, so callers must refresh the list, as
	 * onActivityResult does after its loop.
	 */
	public void addFrame(Uri uri, int width, int height, int delay) {
		this.setFrameTemplate(width, height, uri, delay);
		this.frames.add(new FrameInfo(this.frameTemplate));
		this.selectedIndex = getFrameCount() - 1;
	}
	
	/**
	 * Called with false before each dialog or started screen and with true when it ends, so every
	 * path out of a dialog needs its own re-enable.
	 */
	public void setControlsEnabled(boolean flg) {
		imageSourceText.setEnabled(flg);
		playButton.setEnabled(flg);
		reverseButton.setEnabled(flg);
		clearButton.setEnabled(flg);
		licenseButton.setEnabled(flg);
		batchDelayText.setEnabled(flg);
		defaultDelayText.setEnabled(flg);
		loopCountText.setEnabled(flg);
	}
	
	public final void showToast(String[] toastMessage) {
		// Uses the same Japanese-or-other index rule as the other localized strings.
		Toast.makeText(appContext, toastMessage[Locale.getDefault().equals(Locale.JAPAN) ? 0 : 1], Toast.LENGTH_SHORT).show();
	}
	
	public final void clearPreview() {
		// The field is nulled after recycling so a later loadPreview does not recycle the same
		// bitmap twice.
		if (this.currentBitmap != null) {
			this.currentBitmap.recycle();
			this.currentBitmap = null;
		}
		previewImage.setImageDrawable(null);
		positionText.setText(null);
	}
	
	/**
	 * Each item starts an encode; only Cancel re-enables the controls here, since the encode task
	 * is handed the activity.
	 */
	public final void showCreateDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(RESIZE_TITLE[Locale.getDefault().equals(Locale.JAPAN) ? 0 : 1]);
		alert.setItems(RESIZE_ITEMS[Locale.getDefault().equals(Locale.JAPAN) ? 0 : 1],
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int id) {
				// The first item of RESIZE_ITEMS asks the encoder for RGB_565 frames.
				boolean rgb565 = (id == 0);
				// Drops the thumbnail cache before encoding; the adapter builds a new one on its
				// next getView.
				frameAdapter.thumbCache = null;
				int width = getFrameWidth(0);
				int height = getFrameHeight(0);
				// Stays true only if every frame matches frame 0's size; with no frames the size
				// is 0 x 0 and the flag stays true.
				boolean samesize = true;
				for(int index = 1;index < (getFrameCount());index++) {
					if ((width != getFrameWidth(index)) ||
					(height != getFrameHeight(index))) {
						samesize = false;
					}
				}
				// Example with maxImageSize 500 and a 1000 x 600 first frame: factor = min(0.5,
				// 0.833) = 0.5, giving 500 x 300. The size comes from transforming a throwaway
				// ALPHA_8 bitmap, so it uses the same rounding as Bitmap.createBitmap.
				if ((width > maxImageSize) || (height > maxImageSize)) {
					float factor = Math.min((float)maxImageSize / width,
					(float)maxImageSize / height);
					Matrix m = new Matrix();
					m.postScale(factor, factor);
					Bitmap dummy = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
					Bitmap img = Bitmap.createBitmap(dummy, 0, 0, width, height, m, false);
					width = img.getWidth();
					height = img.getHeight();
					img.recycle();
				}
				ApngEncodeTask apngTask = new ApngEncodeTask(MainActivity.this, width, height, 
				maxImageSize, samesize, loopCount, rgb565);
				apngTask.execute();
			}
		});
		alert.setNegativeButton(getString(R.string.cancel),
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				setControlsEnabled(true);
			}
		});
		alert.setCancelable(false);
		alert.show();
	}
	
	/**
	 * With no frames this draws nothing and leaves the current preview as it is.
	 */
	public void refreshPreview() {
		if (getFrameCount() > 0) {
			loadPreview(getFrameUri(selectedIndex));
		}
	}
	
	public final void updateDefaultDelay() {
		// Reloads the setting, which another screen may have changed; the label is rewritten only
		// when the value differs.
		int oldDelay = this.defaultDelay;
		this.defaultDelay = ConfigUtils.loadDefaultDelay(appContext);
		if (oldDelay != this.defaultDelay) {
			StringBuilder sb = new StringBuilder();
			if (this.defaultDelay > 0) sb.append(this.defaultDelay);
			sb.append(DELAY_UNIT[Locale.getDefault().equals(Locale.JAPAN) ? 0 : 1]);
			defaultDelayText.setText(sb.toString());
		}
	}
	
	public final void refreshList() {
		frameAdapter.notifyDataSetChanged();
		// Scrolls the list to the selected row before the preview is decoded.
		frameListView.setSelection(selectedIndex);
		frameListView.setSelected(true);
		loadPreview(getFrameUri(selectedIndex));
	}
	
	public final void loadPreview(final Uri uri) {
		// A null URI, which is what getFrameUri returns for an empty list, leaves the preview
		// unchanged.
		if(null == uri) return;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		try {
			InputStream is = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(is, null, options);
			is.close();
		} catch (Exception e) {
		}
		
		// Portrait images are sampled by height against a quarter of the screen height. Other
		// images are sampled by width against two thirds of the screen width.
		if (options.outHeight > options.outWidth) {
			if (options.outHeight > (DisplayConfig.height / 4)) {
				options.inSampleSize = options.outHeight / (DisplayConfig.height / 4);
				// An odd factor is raised by one: on a 1080 x 1920 screen a 4000 x 3000 image
				// gives 4000 / 720 = 5, which becomes 6, while a 3000 x 4000 image gives 4000 /
				// 480 = 8 and stays 8.
				options.inSampleSize += (options.inSampleSize % 2);
			}
		} else {
			if (options.outWidth > ((DisplayConfig.width / 3) * 2)) {
				options.inSampleSize = options.outWidth / ((DisplayConfig.width / 3) * 2);
				options.inSampleSize += (options.inSampleSize % 2);
			}
		}
		
		options.inJustDecodeBounds = false;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		
		// The previous preview is recycled before decoding the next one, so two full previews are
		// never held at once. previewImage is given the new bitmap, or none when the image could
		// not be opened, so it never draws the recycled one.
		if (this.currentBitmap != null) {
			this.currentBitmap.recycle();
			this.currentBitmap = null;
		}
		
		try {
			InputStream is = getContentResolver().openInputStream(uri);
			// Stays null if the stream cannot be opened or decoded.
			this.currentBitmap = BitmapFactory.decodeStream(is, null, options);
			is.close();
		} catch (IOException e) {
		}
		previewImage.setImageBitmap(currentBitmap);
		// Shown one-based; it is cleared in clearPreview.
		positionText.setText(String.valueOf(selectedIndex + 1));
	}
	
	/**
	 * Controls stay disabled until onActivityResult, which enables them first for request 4 and
	 * then reloads the preview.
	 */
	public void openPreview(final int width, final int height,
	final int framesNum, final int fileSize) {
		setControlsEnabled(false);
		frameAdapter.thumbCache = null;
		clearPreview();
		Intent intent = new Intent(appContext, WebViewActivity.class);
		intent.putExtra("width", width);
		intent.putExtra("height", height);
		intent.putExtra("frameSize", framesNum);
		// The total animation time is the plain sum of frame delays; delays of 100, 100 and 200
		// give 400.
		int frameTime = 0;
		for (int index = 0;index < frames.size();index++) {
			frameTime += frames.get(index).delay;
		}
		intent.putExtra("animatedTime", frameTime);
		intent.putExtra("fileSize", fileSize);
		// Request code 4 is handled in onActivityResult only by reloading the preview.
		startActivityForResult(intent, 4);
	}
	
	/**
	 * Used after frames are appended; with an empty list the index is -1 and loadPreview gets a
	 * null URI, so nothing is drawn.
	 */
	public void selectLastFrame() {
		selectedIndex = getFrameCount() - 1;
		refreshList();
	}
	
	public void showNextFrame(){
		int frameNums = getFrameCount();
		if(frameNums > 1) {
			// Wraps to the first frame after the last; with three frames, index 2 becomes 0. With
			// zero or one frame nothing moves.
			selectedIndex = (selectedIndex + 1) % frameNums;
			frameListView.setSelection(selectedIndex);
			frameListView.setSelected(true);
			loadPreview(getFrameUri(selectedIndex));
		}
	}
	
	public void showLoopDialog() {
		final EditText loopText = new EditText(this);
		loopText.setInputType(InputType.TYPE_CLASS_NUMBER);
		loopText.setFilters(new InputFilter[] {
			new InputFilter.LengthFilter(5) });
		new AlertDialog.Builder(this)
		.setTitle(LOOP_TITLE[Locale.getDefault().equals(Locale.JAPAN) ? 0 : 1])
		.setMessage(LOOP_MESSAGE[Locale.getDefault().equals(Locale.JAPAN) ? 0 : 1])
		.setView(loopText)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// ConfigUtils.parseLoopCount returns -1 for input it rejects; any other value is
				// stored.
				int val = ConfigUtils.parseLoopCount(loopText.getText().toString());
				if (-1 != val) {
					loopCount = val;
					SharedPreferences config = appContext.getSharedPreferences("SP_NAME_LOOP",
					Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = config.edit();
					editor.putInt("SP_KEY_LOOP", loopCount);
					// commit writes the preference before returning, so the value is saved even if
					// the activity is closed right after.
					editor.commit();
					loopCountText.setText("" + loopCount);
				} else {
					showToast(INVALID_INPUT);
				}
				setControlsEnabled(true);
			}
		}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setControlsEnabled(true);
			}
		}).setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning true for Back and Search consumes those keys, so they do not dismiss
				// the dialog and skip the re-enable.
				return (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH);
			}
		})
		.show();
	}
	
	public final void openGallery() {
		// The gallery screen is opened only while external storage reports MEDIA_MOUNTED; any
		// other state shows a toast.
		String storageState = Environment.getExternalStorageState();
		if (storageState.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			// The thumbnail cache is dropped and the preview recycled before leaving;
			// onActivityResult with request 3 restores them.
			frameAdapter.thumbCache = null;
			clearPreview();
			startActivityForResult(new Intent(appContext, GalleryActivity.class), 3);
			setControlsEnabled(false);
		} else {
			showToast(SD_NOT_MOUNTED);
		}
	}
	
	public final void pickVideo() {
		Intent picker = new Intent();
		picker.setType("video/*");
		picker.setAction(Intent.ACTION_PICK);
		PackageManager packMgr = getPackageManager();
		List<ResolveInfo> infoList = packMgr.queryIntentActivities(picker, 0);
		if (0 < infoList.size()) {
			frameAdapter.thumbCache = null;
			clearPreview();
			// Request 9 is handled in onActivityResult, which checks the video's length.
			startActivityForResult(picker, 9);
			setControlsEnabled(false);
		} else {
			showToast(NO_PICKER_APP);
		}
	}
	
	public void showBatchDelayDialog() {
		setControlsEnabled(false);
		LayoutInflater inflater = LayoutInflater.from(this); 
		View form = inflater.inflate(R.layout.batch_form, null);
		final EditText batchDelayStart = (EditText) form.findViewById(R.id.batch_form_et_start);
		batchDelayStart.setInputType(InputType.TYPE_CLASS_NUMBER);
		final EditText batchDelayEnd = (EditText) form.findViewById(R.id.batch_form_et_end);
		batchDelayEnd.setInputType(InputType.TYPE_CLASS_NUMBER);
		final EditText inputDelay = (EditText) form.findViewById(R.id.batch_form_et_delay);
		inputDelay.setInputType(InputType.TYPE_CLASS_NUMBER);
		inputDelay.setEms(5);
		inputDelay.setFilters(new InputFilter[] {
			new InputFilter.LengthFilter(5) });
		
		batchDelayStart.setWidth(batchDelayStart.getWidth());
		// The form defaults to the whole range, 1 to the frame count, with a delay of 0.
		batchDelayStart.setText(String.valueOf(1));
		batchDelayEnd.setWidth(batchDelayEnd.getHeight());
		batchDelayEnd.setText(String.valueOf(getFrameCount()));
		inputDelay.setWidth(inputDelay.getHeight());
		inputDelay.setText(String.valueOf(0));
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(this)
		.setTitle(R.string.delay_batch_title)
		.setView(form)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				int result = ConfigUtils.parseDelay(inputDelay.getText().toString());
				// ConfigUtils.parseDelay returns -1 for a rejected delay; the || stops there, so
				// applyBatchDelay runs only with a valid delay.
				if ((result == -1) || !applyBatchDelay(batchDelayStart, batchDelayEnd, result)) {
					showToast(INVALID_INPUT);
				}
				setControlsEnabled(true);
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				setControlsEnabled(true);
			}
		}).setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Back and Search are consumed, so only OK or Cancel closes the non-cancelable
				// form.
				return (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH);
			}
		});
		dialog.setCancelable(false);
		dialog.show();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Deletes every file directly inside the app's files directory; a non-empty subdirectory
		// is not deleted by File.delete.
		File dir = getFilesDir();
		if(dir.exists()) {
			for(File f : dir.listFiles()) {
				try {
					f.delete();
				} catch (Exception e) {
				}
			}
		}
		// Undoes the keep-screen-on flag set at the end of onCreate.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
		
		// The activity serves as appContext for toasts, preferences and intents.
		appContext = MainActivity.this;
		frameTemplate = new FrameInfo();
		licenseText = "";
		previewImage = (ImageView) findViewById(R.id.main_iv_preview);
		previewImage.setOnClickListener(new MainPreviewClickListener(this));
		
		// フレーム位置
		positionText = (TextView) findViewById(R.id.main_tv_position);
		
		frameListView = (DragSortListView) findViewById(R.id.main_lv_image_data);
		frameListView.setOnItemClickListener(new MainItemSelectListener(this));
		frameListView.setOnItemLongClickListener(new MainItemLongClickListener(this));
		
		imageSourceText = (TextView) findViewById(R.id.main_tv_image);
		imageSourceText.setOnClickListener(new MainImageClickListener(this));
		
		TextView videoSourceText = (TextView) findViewById(R.id.main_tv_video);
		videoSourceText.setOnClickListener(new MainVideoClickListener(this));
		
		playButton = (ImageButton) findViewById(R.id.main_ib_play);
		playButton.setImageResource(android.R.drawable.ic_media_play);
		playButton.setOnClickListener(new MainPlayClickListener(this));
		
		reverseButton = (ImageButton) findViewById(R.id.main_ib_reverse);
		reverseButton.setImageResource(android.R.drawable.ic_menu_rotate);
		reverseButton.setOnClickListener(new MainReverseClickListener(this));
		
		clearButton = (ImageButton) findViewById(R.id.main_ib_clear);
		clearButton.setImageResource(android.R.drawable.ic_menu_delete);
		clearButton.setOnClickListener(new MainClearClickListener(this));
		
		// デフォルトディレイ
		defaultDelay = ConfigUtils.loadDefaultDelay(appContext);
		batchDelayText = (TextView) findViewById(R.id.main_tv_delay_batch);
		batchDelayText.setText(R.string.delayBatch);
		batchDelayText.setOnClickListener(new MainBatchDelayClickListener(this));
		
		defaultDelayText = (TextView) findViewById(R.id.main_tv_delay_default);
		StringBuilder delay = new StringBuilder();
		if (defaultDelay > 0) delay.append(defaultDelay);
		delay.append(DELAY_UNIT[Locale.getDefault().equals(Locale.JAPAN) ? 0 : 1]);
		defaultDelayText.setText(delay.toString());
		
		defaultDelayText.setOnClickListener(new MainDelayClickListener(this));
		
		// ループ回数
		SharedPreferences configLoop = appContext.getSharedPreferences("SP_NAME_LOOP", Context.MODE_PRIVATE);
		loopCount = configLoop.getInt("SP_KEY_LOOP", 0);
		loopCountText = (TextView) findViewById(R.id.main_tv_loop);
		loopCountText.setText("" + loopCount);
		loopCountText.setOnClickListener(new MainLoopClickListener(this));
		
		licenseButton = (ImageButton) findViewById(R.id.main_ib_license);
		licenseButton.setImageResource(android.R.drawable.ic_menu_info_details);
		licenseButton.setOnClickListener(new LicenseClickListener(this));
		
		// The adapter must be set before the drag-sort listeners are attached so drops and
		// removals have rows to act on.
		frameAdapter = new PhotoDataAdapter();
		frameListView.setAdapter(frameAdapter);
		frameListView.setDropListener(dropListener);
		frameListView.setRemoveListener(removeListener);
		
		// リストのドラッグ・削除操作の設定
		DragSortController controller = new DragSortController(frameListView, 0, DragSortController.ON_DOWN, DragSortController.FLING_REMOVE, 0, 0);
		controller.setDragHandleId(R.id.photo_data_tv_item_drag);
		controller.setClickRemoveId(R.id.photo_data_ll_item_remove);
		controller.setRemoveEnabled(true);
		controller.setSortEnabled(true);
		controller.setRemoveMode(DragSortController.CLICK_REMOVE);
		
		frameListView.setFloatViewManager(controller);
		frameListView.setOnTouchListener(controller);
		frameListView.setDragEnabled(true);
		
		//画面の縦横サイズ(SP)の取得
		SharedPreferences configDisplaySize = appContext.getSharedPreferences("SP_NAME_DISPLAY_SIZE", Context.MODE_PRIVATE);
		// Resets the shared screen sizes and then reads stored ones; if none are stored, or a
		// stored side is 0, the display is measured and the result saved.
		DisplayConfig.inch = DisplayConfig.width = DisplayConfig.height = 0;
		if (configDisplaySize.getBoolean("SP_KEY_DISPLAY_SIZE_FLAG", false)) {
			DisplayConfig.width = configDisplaySize.getInt("SP_KEY_DISPLAY_SIZE_WIDTH", 0);
			DisplayConfig.height = configDisplaySize.getInt("SP_KEY_DISPLAY_SIZE_HEIGHT", 0);
			DisplayConfig.inch = configDisplaySize.getInt("SP_KEY_DISPLAY_SIZE_INCH", 0);
		}
		if (DisplayConfig.width > 0 && DisplayConfig.height > 0) {
		} else {
			final Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			final DisplayMetrics dispMet = new DisplayMetrics();
			disp.getMetrics(dispMet);
			
			final int width_pixels = dispMet.widthPixels;
			final int height_pixels = dispMet.heightPixels;
			final float xinch = (float) width_pixels / dispMet.xdpi;
			final float yinch = (float) height_pixels / dispMet.ydpi;
			
			DisplayConfig.width = width_pixels;
			DisplayConfig.height = height_pixels;
			// The diagonal in whole inches: a 1080 x 1920 screen at 440 dpi gives 2.45 and 4.36
			// inches, sqrt(6.03 + 19.04) = 5.01, rounded to 5.
			DisplayConfig.inch = (int)Math.round(Math.sqrt(xinch * xinch + yinch * yinch));
			
			SharedPreferences.Editor configDisplaySizeEdit = appContext.getSharedPreferences("SP_NAME_DISPLAY_SIZE", Context.MODE_PRIVATE).edit();
			configDisplaySizeEdit.putBoolean("SP_KEY_DISPLAY_SIZE_FLAG", true);
			configDisplaySizeEdit.putInt("SP_KEY_DISPLAY_SIZE_WIDTH", DisplayConfig.width);
			configDisplaySizeEdit.putInt("SP_KEY_DISPLAY_SIZE_HEIGHT", DisplayConfig.height);
			configDisplaySizeEdit.putInt("SP_KEY_DISPLAY_SIZE_INCH", DisplayConfig.getInch());
			// commit writes the sizes before returning, so later launches skip the measurement.
			configDisplaySizeEdit.commit();
		}
		
		SharedPreferences adConfig = getSharedPreferences("SP_NAME_AD", Context.MODE_PRIVATE);
		DisplayConfig.adMode = adConfig.getInt("SP_KEY_AD", 0);
		
		// Starts with an empty preview and position text.
		clearPreview();
		ConfigUtils.initConfig(appContext);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Runtime permission requests exist only from API 23 on; request code 0 is checked in
		// onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int check = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (check != PackageManager.PERMISSION_GRANTED) {
				String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
				// ユーザーに許可を求めるダイアログを表示;
				requestPermissions(permissions, 0);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every returning screen re-enables the controls first, whatever its request or result
		// code.
		setControlsEnabled(true);
		switch(requestCode) {
			case(3): {
				if (resultCode == RESULT_OK) {
					updateDefaultDelay();
					if (data == null) {
						refreshPreview();
						break;
					}
					// The gallery returns its choices as URI strings; each is probed for its
					// bounds and added only if both sides are positive.
					String[] filePath = data.getStringArrayExtra("filePath");
					if (data.getStringArrayExtra("filePath").length > 0) {
						Uri uriFile;
						for (String file : filePath) {
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = true;
							uriFile = Uri.parse(file);
							boolean isLoaded = false;
							int imgWidth = 0;
							int imgHeight = 0;
							// From Android Q on, the bounds are read through a file descriptor
							// from the content resolver; older versions open an input stream.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
								ParcelFileDescriptor parcelFileDescriptor = null;
								FileDescriptor fileDescriptor = null;
								try {
									parcelFileDescriptor = getContentResolver().openFileDescriptor(uriFile, "r");
									fileDescriptor = parcelFileDescriptor.getFileDescriptor();
									BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
									imgWidth = options.outWidth;
									imgHeight = options.outHeight;
									isLoaded = imgWidth > 0 && imgHeight > 0;
									parcelFileDescriptor.close();
								} catch (Exception e) {
									isLoaded = false;
								}
							} else {
								try {
									InputStream is = getContentResolver().openInputStream(uriFile);
									BitmapFactory.decodeStream(is, null, options);
									imgWidth = options.outWidth;
									imgHeight = options.outHeight;
									isLoaded = imgWidth > 0 && imgHeight > 0;
									is.close();
								} catch (Exception e) {
									isLoaded = false;
								}
							}
							if(isLoaded) {
								// Each accepted image gets the current default delay and becomes
								// the selected frame, so the last one added is selected.
								addFrame(uriFile, imgWidth, imgHeight, defaultDelay);
							}
						}
						// Refreshes once after the loop; if no file could be read, the selection
						// and list are unchanged.
						refreshList();
					} else {
						refreshPreview();
					}
					break;
				} else if (0 == resultCode) {
					updateDefaultDelay();
				} else {
					break;
				}
				refreshPreview();
				break;
			}
			case (4): {
				refreshPreview();
				break;
			}
			case (9): {
				if (resultCode == RESULT_OK) {
					if (data == null) {
						refreshPreview();
						break;
					} else {
						videoUri = data.getData();
						MediaMetadataRetriever retMmr = new MediaMetadataRetriever();
						long durationInSecond = 0;
						try {
							retMmr.setDataSource(this, data.getData());
							// Fetching the frame at time 0 checks that the video can be decoded; a
							// null frame throws at recycle, the duration stays 0 and the video is
							// rejected below.
							retMmr.getFrameAtTime(0,
							MediaMetadataRetriever.OPTION_CLOSEST).recycle();
							String duration = retMmr.extractMetadata(
							MediaMetadataRetriever.METADATA_KEY_DURATION);
							// Milliseconds are rounded up to whole seconds: 1500 ms gives 2 and 1
							// ms gives 1, so only a 0 ms or unreadable duration counts as too
							// short.
							durationInSecond = (long)
							Math.ceil(Long.parseLong(duration) / 1000.0);
						} catch (Exception e) {
						}
						try {
							retMmr.release();
						} catch (IOException e) {
						}
						if((durationInSecond <= 0)) {
							showToast(VIDEO_TOO_SHORT);
							refreshPreview();
							break;
						}

						Intent videoPreview = new Intent(appContext, VideoPreviewActivity.class);
						videoPreview.putExtra("videoPath", videoUri.toString());
						// The chosen URI is kept in videoUri because request 10's result carries
						// only the trim range and size.
						startActivityForResult(videoPreview, 10);
					}
					break;
				}
				refreshPreview();
				break;
			}
			case (10): {
				if (resultCode != RESULT_OK) {
					refreshPreview();
					break;
				}
				long startPoint = data.getLongExtra("videoStart", -1);
				long endPoint = -1;
				int resize = 99999;
				// The end is read only when the start is present, and both must differ from -1
				// before extraction starts.
				if ((-1 != startPoint) && (-1 != (endPoint = data.getLongExtra("videoEnd", -1)))) {
					// 99999 is the resize value used when the preview screen sends none.
					resize = data.getIntExtra("videoResize", resize);
					VideoFrameExtractTask videoTask = new VideoFrameExtractTask(this,
					startPoint, endPoint, resize);
					videoTask.execute(videoUri.toString());
					break;
				} else {
					refreshPreview();
					break;
				}
			}
		} // switch文 end
	} // onActivityResult end
	
	/**
	 * The one count every method above reads, so all bounds follow the live frames list.
	 */
	public int getFrameCount() {
		return frames.size();
	}
	
} // MainActivity end
