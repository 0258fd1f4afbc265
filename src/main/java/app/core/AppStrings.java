/*
 * Holds only constants. Interface fields are implicitly public static final, so ApngEncodeTask
 * reads them by implementing AppStrings and also as AppStrings.x. Every array's first index is the
 * language, chosen by whether the default locale equals Locale.JAPAN.
 */
package app.core;

/**
 * Text pairs shown by the activities: index 0 is Japanese, index 1 every other locale.
 */
public interface AppStrings {

    /**
     * Appended after a delay number, so the gallery's delay button reads "12 / 60 s", or just the
     * unit when no number is shown.
     */
    String[] DELAY_UNIT = {" / 60秒", " / 60 s"};
    // [language][0: default delay, 1: selected frame]
    String[][] DELAY_TITLE = {{"デフォルトディレイ", "フレームのディレイ"}, {"Default delay", "Frame delay"}};
    /**
     * Delays are in sixtieths of a second, so 30 means half a second.
     */
    String[] DELAY_MESSAGE = {"ディレイを1/60秒単位で入力してください", "Enter the delay in 1/60 s"};
    String[] INVALID_INPUT = {"入力が正しくありません", "Invalid input"};
    String[] CLEAR_CONFIRM = {"すべてのフレームを削除しますか？", "Remove all frames?"};
    String[] LOOP_TITLE = {"ループ回数", "Loop count"};
    /**
     * The loop count goes into the APNG acTL chunk, where 0 means play forever.
     */
    String[] LOOP_MESSAGE = {"ループ回数を入力してください（0は無限）", "Enter the loop count (0 loops forever)"};
    String[] PERMISSION_DENIED = {"ストレージへのアクセスが許可されませんでした", "Storage access was not allowed"};
    String[] SD_NOT_MOUNTED = {"ストレージがマウントされていません", "Storage is not mounted"};
    String[] NO_PICKER_APP = {"動画を選択できるアプリがありません", "No app can pick a video"};
    String[] VIDEO_TOO_SHORT = {"動画が短すぎます", "The video is too short"};
    String[] noFrameMessage = {"フレームがありません", "There are no frames"};
    String[] RESIZE_TITLE = {"画質", "Quality"};
    // Item 0 reduces every frame to 16-bit colour, item 1 keeps full colour with alpha.
    String[][] RESIZE_ITEMS = {{"軽量（16ビットカラー）", "高画質（フルカラー）"},
            {"Smaller file (16-bit colour)", "Full colour"}};
    /**
     * Both languages share the same labels; label i pairs with resolutionValues[i] in the play
     * dialog's list.
     */
    String[][] resolutionChoices = {{"240 px", "320 px", "480 px", "640 px"},
            {"240 px", "320 px", "480 px", "640 px"}};
    /**
     * Pixel sizes in the same order as the labels; the first entry, 240, turns a 400 x 300 frame
     * into 240 x 180.
     */
    int[] resolutionValues = {240, 320, 480, 640};
    String[] inputErrorMessages = {"範囲が正しくありません", "Invalid range"};
    String[] progressTitle = {"処理中", "Processing"};
    String[] cancelledMessage = {"キャンセルしました", "Cancelled"};
    String[] failedMessage = {"失敗しました", "Failed"};
    String[] premiumMessages = {"ギャラリーに保存", "Save to gallery"};
    /**
     * Appended after the frame count shown on the result screen.
     */
    String[] frameSizeUnits = {" フレーム", " frames"};
    String[] animatedTimeUnits = {" 秒", " s"};
    String[] LOADING_TITLES = {"読み込み中", "Loading"};
    String[] LOADING_MESSAGES = {"画像を探しています", "Looking for images"};
    // [language][add, all, sort]
    String[][] BUTTON_LABELS = {{"追加", "全て", "並替"}, {"Add", "All", "Sort"}};
    // [language][dialog mode]
    String[][] SORT_TITLES = {{"並び替え"}, {"Sort order"}};
    // [language][dialog mode][title asc, title desc, date asc, date desc]
    String[][][] SORT_ITEMS = {{{"名前（昇順）", "名前（降順）", "日付（古い順）", "日付（新しい順）"}},
            {{"Title ascending", "Title descending", "Date ascending", "Date descending"}}};
}
