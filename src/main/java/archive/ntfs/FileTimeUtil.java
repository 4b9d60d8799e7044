/*
 * Converts NTFS file times (100-nanosecond ticks since 1601) to Unix milliseconds.
 */
package archive.ntfs;

/** FileTimeUtil **/
public final
class FileTimeUtil
{
  /** DIFF : 1601 to 1970 (100-nanosecond units) **/
  private static
  final long DIFF = 116444736000000000L;


  /**
   * @param fileTime the file time value
   * @return the unixMillis value
   */
  public static
  long toUnixMillis(long fileTime)
  {
    long diff = fileTime - DIFF;
    if(diff < 0) {
      // Rounds down for times before 1970: a diff of -1 or -10000 gives -1, and -10001 gives -2.
      return -1 - ((-diff - 1) / 10000L);
    }
    return diff / 10000L;
  }
}
