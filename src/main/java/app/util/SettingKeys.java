/*
 * Holds shared setting key names and their default values, plus the current source path, target
 * path and selected items as mutable statics. It also maps size units to byte multipliers and type
 * codes to file extensions.
 */
package app.util;

import com.fenbemex.fileinfo.FileInfo;

import java.util.List;

public final class SettingKeys {
  public static String deleteModeKey = "delete_mode";
  public static String deleteModeValue = "0";
  public static String extractModeKey = "extract_mode";
  public static String extractModeValue = "0";
  public static String renameModeKey = "rename_mode";
  public static String renameFormatKey = "rename_format";
  public static String regexKey = "regex";
  public static String regexValue = "0";
  public static String batchKey = "batch";
  public static String patternKey = "pattern";
  public static String startKey = "start";
  public static String sourcePath;
  public static String targetPath;
  public static List<FileInfo> selectedItems;

  public SettingKeys() {
  }

  /**
   * Units are multiples of 1024. Any other unit counts as bytes, while null throws
   * NullPointerException from the string switch.
   */
  public static Long unitToBytes(final String unit) {
    switch (unit) {
      case "B":
        return 1L;
      case "KB":
        return 1024L;
      case "MB":
        return 1048576L;
      case "GB":
        return 1073741824L;
      default:
        return 1L;
    }
  }

  /**
   * Only codes 1, 2, 4 and 6 are mapped; every other code, including 3 and 5, gives "TXT".
   */
  public static String extensionForType(int type) {
    switch (type) {
      case 1:
        return "PDF";
      case 2:
        return "DOCX";
      case 4:
        return "XLSX";
      case 6:
        return "PPTX";
      default:
        return "TXT";
    }
  }

  /**
   * Returns a new array on each call, in the same ascending order of the units that unitToBytes
   * accepts.
   */
  public static String[] sizeUnits() {
    return new String[]{"B", "KB", "MB", "GB"};
  }

  public interface ArgsPredicate {
    boolean accept(Object... args);
  }
}
