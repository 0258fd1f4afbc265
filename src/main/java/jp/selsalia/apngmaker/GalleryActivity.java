/*
 * Lets the user browse the device's image collection, first as one tile per folder and then as the
 * images inside a chosen folder, before picking frames. The code finds folders from MediaStore in
 * a background task, then builds a grid whose adapter draws MediaStore micro thumbnails. A second
 * background task warms a shared thumbnail cache. The activity's public fields act as shared
 * state: the view mode, the parallel id and path lists, and the per-image selection arrays are
 * read and changed by the dialogs, the adapter, the tasks and the click listeners. Every exit
 * returns RESULT_CANCELED, and the "error" extra tells the caller why the gallery closed.
 */
package jp.selsalia.apngmaker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.core.AddClickListener;
import app.core.AppStrings;
import app.core.ConfigUtils;
import app.core.DisplayConfig;
import app.core.GalleryDelayClickListener;
import app.core.GalleryItemClickListener;
import app.core.GallerySortClickListener;
import app.core.SelectAllClickListener;
import app.core.ThumbnailCache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * ギャラリー
 */
public class GalleryActivity extends Activity implements AppStrings {
	
	// ボタン
	private static final int ADD = 0;
	/**
	 * Indices into the second dimension of BUTTON_LABELS, which picks each toolbar button's
	 * caption.
	 */
	private static final int ALL = 1;
	private static final int SORT = 2;
    
    // モード
	private static final int MODE_DIRECTORY = 0;
	/**
	 * Values for viewMode and dialogMode: a grid of folder tiles or a grid of images inside one
	 * folder.
	 */
	private static final int MODE_IMAGE = 1;
	
	// 設定データ
	public Context context;
	/**
	 * Frame delay shown on the delay button; zero is shown as the unit alone, with no number.
	 */
	public int defaultDelay;
	/**
	 * ORDER BY clause passed to the image query, built by updateSortOrder from sortMode.
	 */
	public String sortOrder;

	// フラグなど
	public boolean loadingThumbnails;
	public int viewMode;
	public int columnCount;
	public int sortMode;
	public int scrollPosition;
	public int directoryCount;
	public int imageCount;
	/**
	 * Index into directoryPaths and directoryNames of the folder whose images are loaded.
	 */
	public int selectedDirectory;
	/**
	 * Indexes SORT_TITLES and SORT_ITEMS, so the sort dialog's title and choices depend on this
	 * mode.
	 */
	public int dialogMode;
	public int selectedCount;
	
	// リストなど
	public List<String> directoryNames;
	/**
	 * directoryPaths, directoryNames and directoryIds are parallel lists with one entry per
	 * folder; the id is one image of that folder, used as its tile thumbnail.
	 */
	public List<String> directoryPaths;
	public List<Long> directoryIds;
	public List<Uri> imageUris;
	public List<Long> imageIds;
	public ThumbnailCache thumbnailCache;
	/**
	 * Arrays with one slot per image in the opened folder, rebuilt by loadImages; selectionNumbers
	 * holds each image's zero-based pick order.
	 */
	public boolean[] unresolvedFlags;
	public boolean[] selectedFlags;
	public int[] selectionNumbers;
	
	// オブジェクト
	public ContentResolver contentResolver;
	public GalleryAdapter adapter;
	
	// ビュー
	public TextView addButton;
	public TextView allButton;
	public TextView sortButton;
	public TextView delayButton;
	public TextView directoryView;
	public GridView gridView;
	
	/**
	 * アクティビティの生成
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The first layout stays on screen only while the folder scan runs; onPostExecute swaps in
		// the gallery layout.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_main);
		
		// オブジェクト生成
		context = this;
		
		// 各種設定の読み込み
		sortMode = ConfigUtils.loadSortMode(getApplicationContext());
		// ディレクトリ情報を読み込み
		new LoadDirectoriesTask().execute();
	}
	
	/**
	 * Pause
	 */
	@Override
	public void onPause() {
		// The activity finishes on every pause. If the pause did not come from a finish, the
		// caller gets an error result so it knows the gallery was left by the system or the user.
		super.onPause();
		
		if (!isFinishing()) {
			final Intent intent = new Intent();
			intent.putExtra("error", true);
			setResult(Activity.RESULT_CANCELED, intent);
		}
		
		finish();
	}

	/**
	 * 遅延設定ダイアログを表示する
	 */
	public final void showDelayDialog() {
		final EditText editText;
		/* <<<< 遅延設定 >>>> */
		editText = new EditText(this);
		// Only digits, at most five, can be typed, so a negative value or one above 99999 never
		// reaches parseDelay.
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		editText.setFilters( new InputFilter[] { 
				new InputFilter.LengthFilter(5)
				} );
		// 対話に設定を込める
		new AlertDialog.Builder(this)
			.setTitle(DELAY_TITLE[!Locale.getDefault().equals(Locale.JAPAN) ? 1 : 0][0])
			.setMessage(DELAY_MESSAGE[!Locale.getDefault().equals(Locale.JAPAN) ? 1 : 0])
			.setView(editText)
			.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// 整数変換
					final int result_delay =
							ConfigUtils.parseDelay(editText.getText().toString());
					// 変換できた場合
					if (result_delay != -1) {
						// 異なる値が入っていれば
						if (defaultDelay != result_delay) {
							final Context context = getApplicationContext();
							// 遅延設定を保持する
							defaultDelay = result_delay;
							// 遅延秒を設定する
							final SharedPreferences.Editor editor = context
									.getSharedPreferences("SP_NAME_DELAY", Context.MODE_PRIVATE).edit();
							editor.putInt("SP_KEY_DELAY", result_delay);
							editor.commit();
							// ボタン文字列を変更する
							final StringBuilder sb = new StringBuilder();
							// Delay 0 gives a label of only the unit, and delay 120 gives "120"
							// followed by the unit.
							if (0 < defaultDelay) {
								sb.append(defaultDelay);
							}
							// The locale test picks row 0 of each string table for Japanese and
							// row 1 for any other locale.
							sb.append(DELAY_UNIT[!Locale.getDefault().equals(Locale.JAPAN) ? 1 : 0]);
							delayButton.setText(sb);
						}
					} else {
					    Toast.makeText(getApplicationContext(),
					    		INVALID_INPUT[!Locale.getDefault().equals(Locale.JAPAN) ? 1 : 0],
					    		Toast.LENGTH_SHORT).show();
					}
				}
			})
			.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// <<<何もしない>>>
				}
			})
			.show();
	}

	/**
	 * ソート設定ダイアログを表示する
	 */
	public void showSortDialog() {
		/* <<<< ソート設定 >>>> */
		// 対話に設定を込める
	    new AlertDialog.Builder(this)
		    .setTitle(SORT_TITLES[!Locale.getDefault().equals(Locale.JAPAN) ? 1 : 0][dialogMode])
		    .setItems(SORT_ITEMS[!Locale.getDefault().equals(Locale.JAPAN) ? 1 : 0][dialogMode],
		        new DialogInterface.OnClickListener() {
		    	@Override
		    	public void onClick(DialogInterface dialog, int which) {
		            // ディレクトリモードで選択した設定が異なる場合は
		        	if (dialogMode == MODE_DIRECTORY && which != sortMode) {
	        			// ソートモードを変更する
	        			sortMode = which;
	        			// ソートモードを設定する
	        			ConfigUtils.saveSortMode(context, sortMode);
	        			// ソート順を読み込む
	        			updateSortOrder();
	        		    // 状態をリセットする
	        			loadingThumbnails = false;
	        		    // Order matters: sortOrder must be rebuilt before loadImages queries with
	        		    // it. The adapter is cleared first because loadImages appends the new ids
	        		    // to it.
	        		    selectedCount = 0;
	        		    // 画像を一旦クリアする
	        			adapter.clear();
			            // 対象ディレクトリの画像を読み込む
	        			loadImages(directoryPaths.get(selectedDirectory));
	        			// タイトルを設定する
	        			directoryView.setText(directoryNames.get(selectedDirectory));
	        			// リストビューを更新する
	        			loadThumbnails();
		        	}
		        }})
			// 「cancel」を指定した場合
			.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					/* <<<何もしない>>> */
				}})
			.show();
	}

	/**
	 * 外枠タスク
	 */
	@SuppressLint("StaticFieldLeak")
    public class LoadDirectoriesTask extends AsyncTask<Void, Integer, Void> implements DialogInterface.OnCancelListener {
		/**
		 * Shown during the folder scan. Cancelling it runs onCancel, which ends the activity.
		 */
		public ProgressDialog progressDialog;
        /**
         * Set only when the scan finds at least one folder. It decides whether onPostExecute
         * builds the gallery or finishes.
         */
        public boolean found;
		/**
		 * 前処理
		 */
		@Override
		public void onPreExecute() {
			progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(LOADING_TITLES[!Locale.getDefault().equals(Locale.JAPAN) ? 1 : 0]);
            progressDialog.setMessage(LOADING_MESSAGES[!Locale.getDefault().equals(Locale.JAPAN) ? 1 : 0]);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(this);
			progressDialog.show();
		}
		/**
		 * バックグラウンド処理
		 */
		@Override
		public Void doInBackground(Void... params) {
			// データを初期化する
			directoryPaths = new ArrayList<>();
			directoryNames = new ArrayList<>();
			directoryIds = new ArrayList<>();
			directoryCount = 0;
			// Android 10の場合
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			    // メディアプロバイダから画像データを取り出す
			    final Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.RELATIVE_PATH},
                        null, null, MediaStore.Images.Media.RELATIVE_PATH + " asc");
                // カラムを取得する
                int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                // カーソルから順次取り出す
                while (cursor.moveToNext()) {
                    // IDとディレクトリを取り出す
                    long id = cursor.getLong(idColumn);
                    directoryIds.add(id);
                    // Column 1 is RELATIVE_PATH, the second column in the projection. Each image
                    // adds one row, so a folder appears once per image until the duplicates are
                    // removed below.
                    directoryPaths.add(cursor.getString(1));
                }
                cursor.close();
			} else {
                // メディアプロバイダから画像データを取り出す
                final Cursor cursor = getApplicationContext().getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA},
                        null, null, MediaStore.Images.ImageColumns.DATA + " asc");
                // カラムを取得する
                final int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);
                // カーソルから順次取り出す
                while (cursor.moveToNext()) {
                    directoryIds.add(cursor.getLong(idColumn));
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                    // Everything before the last slash is kept, so "/sdcard/DCIM/a.png" gives
                    // "/sdcard/DCIM".
                    directoryPaths.add(path.substring(0, path.lastIndexOf("/")));
                }
                cursor.close();
			}

			String currentPath;
			String previousPath;
			// The count is taken before removal begins, so i counts the original rows while j is
			// the write position in the shrinking lists.
			int directoryNum = directoryPaths.size();
			
			// 重複しているディレクトリをクリア
			if (0 < directoryNum) {
				previousPath = directoryPaths.get(0);
				for (int i = 1, j = 1; i < directoryNum; i++) {
					currentPath = directoryPaths.get(j);
					if (currentPath.equals(previousPath)) {
						directoryPaths.remove(j);
						directoryIds.remove(j);
					} else {
						previousPath = directoryPaths.get(j);
						j++;
					}
				}
			}
			for (String directoryPath : directoryPaths) {
				// File.getName gives the last path segment, so "/sdcard/DCIM" is labelled "DCIM".
				// A RELATIVE_PATH such as "DCIM/Camera/" gives "Camera".
				directoryNames.add(new File(directoryPath).getName());
			}
			
			// 対象数を取得する
			directoryCount = directoryPaths.size();
			
			// 画像が存在する場合
			if (0 < directoryCount) {
                // 読み取り成功
                found = true;
			}
			return null;
		}
		
		/**
		 * 後処理
		 */
		@Override
		public void onPostExecute(Void v) {
			// プログレスバーを解放する
			dismissProgress();
			
			// 対応ディレクトリが1つでも存在する場合
			if (found) {
				// 状態を設定する
		        selectedCount = 0;
		        viewMode = MODE_DIRECTORY;
		        updateSortOrder();
		        defaultDelay = ConfigUtils.loadDefaultDelay(getApplicationContext());
		        // ユーザーインタフェースを作成
		        setContentView(R.layout.activity_gallery_main);
		        final View view = getLayoutInflater().inflate(R.layout.activity_gallery_directory, null);
		        addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
		        directoryView = (TextView) view.findViewById(R.id.gallery_tv_directory);
		        directoryView.setText(R.string.directory);
		        // グリッドビューを取得する
				gridView = (GridView) findViewById(R.id.gallery_gv_thumb);
				// グリッドビューを設定する
				final int screenInches = DisplayConfig.getInch();
				// 幅が7より大きい場合
				if (7 < screenInches) {
					columnCount = 5;
				}
				// 幅が5より大きい場合
				else if (5 < screenInches) {
					columnCount = 4;
				} else {
					columnCount = 3;
				}
				gridView.setNumColumns(columnCount);
				// 追加ボタンを取得
				addButton = (TextView) findViewById(R.id.gallery_tv_add);
				addButton.setText(BUTTON_LABELS[!Locale.getDefault().equals(Locale.JAPAN) ? 1 : 0][ADD]);
				addButton.setOnClickListener(new AddClickListener(GalleryActivity.this));
				// すべてボタンを取得
				allButton = (TextView) findViewById(R.id.gallery_tv_all);
				allButton.setText(BUTTON_LABELS[!Locale.getDefault().equals(Locale.JAPAN) ? 1 : 0][ALL]);
				allButton.setOnClickListener(new SelectAllClickListener(GalleryActivity.this));
				// ソートボタンを取得
				sortButton = (TextView) findViewById(R.id.gallery_tv_sort);
				sortButton.setText(BUTTON_LABELS[!Locale.getDefault().equals(Locale.JAPAN) ? 1 : 0][SORT]);
				sortButton.setOnClickListener(new GallerySortClickListener(GalleryActivity.this));
				// 遅延ボタンを取得
				delayButton = (TextView) findViewById(R.id.gallery_tv_delay);
				// 文字列を変更する
				final StringBuilder sb = new StringBuilder();
				if (0 < defaultDelay) {
					sb.append(defaultDelay);
				}
				sb.append(DELAY_UNIT[!Locale.getDefault().equals(Locale.JAPAN) ? 1 : 0]);
				delayButton.setText(sb);
				delayButton.setOnClickListener(new GalleryDelayClickListener(
				    GalleryActivity.this));

				// 追加ボタンを無効化する
				addButton.setEnabled(false);
				// すべてボタンを無効化する
				allButton.setEnabled(false);
		        // ソートボタンを無効化する
				sortButton.setEnabled(false);
				// 遅延ボタンを有効化する
				delayButton.setEnabled(true);
				// IDリストを作成する
				imageCount = directoryCount;
				imageIds = new ArrayList<>(directoryIds);
				// アダプタを生成する
		        adapter = GalleryActivity.this.new GalleryAdapter(GalleryActivity.this, imageIds);
		        // サムネイルを読み込む
				loadThumbnails();
				// アダプタを設定する
				gridView.setAdapter(adapter);
				// リスナを設定する
				gridView.setOnItemClickListener(new GalleryItemClickListener(GalleryActivity.this));
			}
			// 失敗した場合
			else {
				// アクティビティを終了する
				finishActivity(GalleryActivity.this);
			}
		}
		/**
		 * Runs when the progress dialog is dismissed with back. It stops the scan and closes the
		 * activity with an error-free result.
		 */
		@Override
		public void onCancel(DialogInterface dialog) {
			// タスク終了
			cancel(true);
			// ディレクトリ数を設定する
			directoryCount = 0;
			// Cancelling clears the flag. If onPostExecute still runs, it takes the
			// finishing branch instead of building the gallery.
			found = false;
			dismissProgress();
			finishWithResult();
		}
		/**
		 * Null-checked because cancellation can happen before onPreExecute has created the dialog.
		 */
		public final void dismissProgress() {
            // プログレスバーを解放する
            if ((progressDialog != null)) {
                progressDialog.dismiss();
            }
        }
	}
	/**
	 * アダプタクラス
	 * 
	 */
	public class GalleryAdapter extends ArrayAdapter<Long> {
		/**
		 * Font size of the selection number, derived from the cell width. For width 1080 and 3
		 * columns it is 1080/3/4 = 90.
		 */
		public final int countTextSize;
		/**
		 * Scales a 96-pixel micro thumbnail to fill a cell. For width 1080 and 3 columns the
		 * factor is 1080/3/96 = 3.75.
		 */
		public final Matrix scaleMatrix;
		public final LayoutInflater inflater;
		/**
		 * アダプタを生成する
		 */
		public GalleryAdapter(Context context, List<Long> idList) {
			super(context, R.layout.gallery_items, idList);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The resolver is stored on the activity for getStoredContentResolver, which the background
			// loader uses.
			contentResolver = getContentResolver();
			final float scale = DisplayConfig.width / columnCount / 96.0F;
			scaleMatrix = new Matrix();
			scaleMatrix.postScale(scale, scale);
			countTextSize = DisplayConfig.width / columnCount / (columnCount + 1);
		}
        /**
         * Caches a cell's child views in its tag, so a recycled cell skips findViewById.
         */
        public class ViewHolder {
        	public ImageView thumbnailView;
        	public TextView countView;
        	public TextView nameView;
        }
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (thumbnailCache == null) {
				// The cache is created lazily with room for 300 entries, the same size used by the
				// prefetch task.
				thumbnailCache = new ThumbnailCache(300);
			}
			final ViewHolder viewHolder;
			final View view;
			if (convertView == null) {
				view = inflater.inflate(R.layout.gallery_items, null);
				viewHolder = new ViewHolder();
				viewHolder.thumbnailView = (ImageView) view.findViewById(R.id.gallery_iv_thumb);
				viewHolder.countView = (TextView) view.findViewById(R.id.gallery_tv_num);
				viewHolder.countView.setTextSize(countTextSize);
				viewHolder.nameView = (TextView) view.findViewById(R.id.gallery_tv_dir_name);
				view.setTag(viewHolder);
			} else {
				view = convertView;
				viewHolder = (ViewHolder) view.getTag();
			}
            // A position past the current item count returns the recycled cell without any
            // changes.
            if (getCount() <= position) {
                return view;
            }
			final long id = getItem(position);
			final Bitmap thumbnail;
			// On a cache miss the thumbnail is read synchronously on the UI thread and then
			// stored. When MediaStore returns none, the cell is blanked. In image view the
			// position is also marked unresolved.
			if (thumbnailCache.get(id) == null) {
				thumbnail = MediaStore.Images.Thumbnails.getThumbnail(
					contentResolver, imageIds.get(position),
					MediaStore.Images.Thumbnails.MICRO_KIND, null);
				if (thumbnail == null) {
					if (viewMode == MODE_IMAGE) {
						unresolvedFlags[position] = true;
					}
					viewHolder.thumbnailView.setImageBitmap(null);
					viewHolder.countView.setText(null);
					viewHolder.nameView.setText(null);
					return view;
				} else {
					thumbnailCache.put(id, thumbnail);
					// At most the top-left 96x96 pixels are used before scaling. The cached bitmap
					// is left as it is, and the scaled copy goes to the view.
					viewHolder.thumbnailView.setImageBitmap(Bitmap.createBitmap(
						thumbnail, 0, 0,
						Math.min(96, thumbnail.getWidth()),
						Math.min(96, thumbnail.getHeight()),
						scaleMatrix, true));
				}
			} else {
				viewHolder.thumbnailView.setImageBitmap(Bitmap.createBitmap(
					thumbnailCache.get(id), 0, 0,
					Math.min(96, thumbnailCache.get(id).getWidth()),
					Math.min(96, thumbnailCache.get(id).getHeight()),
					scaleMatrix, true));
			}
			// ディレクトリモードの場合
			if (viewMode == MODE_DIRECTORY) {
				viewHolder.countView.setText(null);
				viewHolder.nameView.setText(directoryNames.get(position));
			} else {
				// Selected images show their 1-based order, so the third pick (selectionNumbers 2)
				// shows "3". Unselected images show no number.
				viewHolder.countView.setText(
					selectedFlags[position] ? String.valueOf(selectionNumbers[position] + 1) : null);
				viewHolder.nameView.setText(null);
			}
			return view;
		}
	}
	/**
	 * サムネイル読み込みタスク
	 *
	 */
	@SuppressLint("StaticFieldLeak")
    public class LoadThumbnailsTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Loads thumbnails for at most the first 300 ids, matching the cache size. The loop stops
		 * early if the id list shrinks, if loadingThumbnails is cleared or if a lookup throws.
		 */
		@Override
		public Void doInBackground(Void... params) {
			Bitmap thumbnail;
			// サムネイルキャッシュが存在しない場合
			if (thumbnailCache == null) {
				// Goes through the static setter because the cache field belongs to the outer
				// activity. getView may also create one, whichever runs first.
				setThumbnailCache(GalleryActivity.this, new ThumbnailCache(300));
			}
			final int loadEnd = (300 < imageCount) ? 300 : imageCount;
			// 画像ID数以下の間ループ
			for (int i = 0; i < loadEnd; i++) {
				// リストサイズを超えていれば中止する
				if (imageIds.size() <= i) {
					// 終了
					break;
				}
				// 読み込み指示がある場合
			    if (loadingThumbnails) {
				    try {
					    // サムネイルを画像IDリストから抽出する
					    thumbnail = MediaStore.Images.Thumbnails.getThumbnail(
						    getStoredContentResolver(GalleryActivity.this),
						    imageIds.get(i),
						    MediaStore.Images.Thumbnails.MICRO_KIND, null);
					    // キャッシュが存在する場合は保存する
					    if (thumbnailCache != null) {
				    	    // thumbnailCache is checked again because resetThumbnails can null it
				    	    // while this loop runs. A null thumbnail is still passed to put.
				    	    thumbnailCache.put(imageIds.get(i), thumbnail);
					    }
				    } catch (Exception ignored) {
				        break;
				    }
			    } else {
			    	// 中断する
			    	break;
			    }
			}
			return null;
		}
	}

	/**
	 * ソート順を読み込む
	 *
	 */
	public final void updateSortOrder() {
	    // Modes 0 to 3 map to title ascending, title descending, modified date ascending and
	    // modified date descending. Any other value leaves the previous order in place.
	    switch (sortMode) {
	    case 0:
		    sortOrder = MediaStore.Images.Media.TITLE + " asc";
		    break;
	    case 1:
		    sortOrder = MediaStore.Images.Media.TITLE + " desc";
		    break;
	    case 2:
		    sortOrder = MediaStore.Images.Media.DATE_MODIFIED + " asc";
	    	break;
	    case 3:
		    sortOrder = MediaStore.Images.Media.DATE_MODIFIED + " desc";
	    	break;
	    default:
	    	// 未知のモードではソート順を変更しない
	    	break;
	    }
	}

	/**
	 * 画像を読み込む
	 * @param directory ディレクトリ
	 */
	public final void loadImages(String directory) {
		// 選択したディレクトリを設定する
		final String condition = directory + "%";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // メディアプロバイダから画像データを取り出す
            final Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID},
                    MediaStore.Images.Media.RELATIVE_PATH + " = ?",
                    new String[]{directory}, sortOrder);
            // データを初期化する
            imageUris = new ArrayList<>();
            imageIds = new ArrayList<>();
            imageCount = 0;
            // カラムを取得する
            int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            // カーソルから順次取り出す
            while (cursor.moveToNext()) {
                long id = cursor.getLong(idColumn);
                // IDとディレクトリを取り出す
                imageUris.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id));
                imageIds.add(id);
                // Each id is added both to imageIds and to the adapter, and imageCount is kept
                // equal to the number added.
                adapter.add(id);
                imageCount++;
            }
            cursor.close();
        } else {
            final Cursor cursor = getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {
                            MediaStore.Images.Media._ID,
                            MediaStore.Images.ImageColumns.DATA },
                    MediaStore.Images.ImageColumns.DATA + " LIKE ?", new String[] {
                            condition },
                    sortOrder);
            // データを初期化する
            imageUris = new ArrayList<Uri>();
            imageIds = new ArrayList<Long>();
            imageCount = 0;

            // 画像データが存在する場合
            if (cursor.moveToFirst()) {
                // カラムを取得する
                final int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);
                // カーソルから取り出す
                do {
                    final long id = cursor.getLong(idColumn);
                    // ディレクトリとファイル名を取り出す
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                    // 選択したディレクトリ直下のファイルのみ対象とする
                    String mediaFile = directory + "/" + new File(path).getName();
                    if (mediaFile.equalsIgnoreCase(path)) {
                        imageUris.add(ContentUris.withAppendedId(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                id));
                        // IDリストと画像URIリストに追加する
                        imageIds.add(id);
                        adapter.add(id);
                        // カーソルを進めつつカウントアップする
                        imageCount++;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
		// Arrays are rebuilt only when images were found, and they are sized to imageCount so the
		// adapter can index them by position.
		if (0 < imageCount) {
			// 選択状態フラグの配列を作成
			selectedFlags = new boolean[imageCount];
			for (int i = 0; i < imageCount; i++) {
				selectedFlags[i] = false;
			}
			selectionNumbers = new int[imageCount];
			// エラーフラグの配列を作成
			unresolvedFlags = new boolean[imageCount];
			for (int i = 0; i < imageCount; i++) {
				unresolvedFlags[i] = false;
			}
		}
	}

	/**
	 * サムネイルを読み込む
	 *
	 */
	public void loadThumbnails() {
	    // 読み込み指示を全て有効にする
		loadingThumbnails = true;
		// サムネイルの読み込みタスクを起動する
		new LoadThumbnailsTask().execute();
	}

	/**
	 * バック押下時の処理
	 */
	@Override
	public void onBackPressed() {
		// ディレクトリモードの場合
		if (viewMode == MODE_DIRECTORY) {
			// キャッシュをクリアする
			resetThumbnails();
			// 終了結果を設定する
			final Intent intent = new Intent();
			intent.putExtra("error", true);
			setResult(Activity.RESULT_CANCELED, intent);
			// アクティビティを終了する
			finish();
		} else {
			// 追加ボタンを無効化する
			addButton.setEnabled(false);
			// すべてボタンを無効化する
			allButton.setEnabled(false);
			// ソートボタンを無効化する
			sortButton.setEnabled(false);
			// 遅延ボタンを有効化する
			delayButton.setEnabled(true);
			// 状態をリセットする
			selectedCount = 0;
			viewMode = MODE_DIRECTORY;
			loadingThumbnails = false;
			// Clearing the adapter empties its list before the folder ids are added back.
			adapter.clear();
			imageCount = directoryCount;
			imageUris = null;
			imageIds = new ArrayList<>(directoryIds);
			for (long id : imageIds) {
				adapter.add(id);
			}
			directoryView.setText(R.string.directory);
			// Prefetch restarts for the folder thumbnails, and the grid scrolls back to the saved
			// scrollPosition.
			loadThumbnails();
			// アダプタを設定
			gridView.setAdapter(adapter);
			// 表示位置を戻す
			gridView.setSelection(scrollPosition);
			// データの変更を知らせる
			adapter.notifyDataSetChanged();
			return;
		}
	}

	/**
	 * サムネイルを解放する
	 *
	 */
	public void resetThumbnails() {
		// The flag is cleared first so a running prefetch stops at its next check instead of
		// filling the cache that is being dropped.
		loadingThumbnails = false;
		thumbnailCache = null;
	}

	/**
	 * アクティビティを終了する
	 */
	public final void finishWithResult() {
		// データに結果を設定する
		final Intent intent = new Intent();
		// error=false marks an ordinary close, unlike the error=true paths in onPause and
		// onBackPressed. Both paths return RESULT_CANCELED.
		intent.putExtra("error", false);
		// 終了する
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
	}

	/**
	 * Static wrappers that forward to the given activity instance, so code outside it can reach
	 * its finish path, resolver, cache and delay dialog.
	 */
	public static void finishActivity(GalleryActivity galleryActivity) {
		galleryActivity.finishWithResult();
	}
	
	public static ContentResolver getStoredContentResolver(
		GalleryActivity galleryActivity) {
		return galleryActivity.contentResolver;
	}
	
	public static ThumbnailCache setThumbnailCache(
		GalleryActivity galleryActivity, ThumbnailCache thumbnailCache) {
		// Returns the cache it was given, so the call can also be used as a value.
		galleryActivity.thumbnailCache = thumbnailCache;
		return thumbnailCache;
	}
	
	/*
	 * 遅延設定ダイアログを開く
	 */
	public static void openDelayDialog(GalleryActivity galleryActivity) {
		galleryActivity.showDelayDialog();
	}

}
