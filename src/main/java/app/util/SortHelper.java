/*
 * Sorts lists of file nodes, cloud files, media items, folder entries and app entries in place,
 * and stores the chosen sort type and sub-sort per screen in PrefStore. The public dispatchers
 * (sortDataItems, sortAudioFiles, sortZipFiles, sortVideoFiles, sortFolders, sortDocFiles) choose
 * a private sorter from the sort type: 1 name, 2 date, 3 size, 6 type. They turn the sub-sort into
 * a boolean that decides whether the comparator is wrapped in Collections.reverseOrder. Every
 * compare method here places null entries after real ones before any reversal. The size, date and
 * id comparators break ties by lower-cased name through NaturalComparator, a digit-aware,
 * locale-collated string order. Sub-sort values read as -1 when unset, and some getters turn that
 * into 4.
 */
package app.util;

import com.blankj.utilcode.util.FileUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import filemanger.manager.iostudio.manager.MyApplication;

import files.fileexplorer.filemanager.R;

import app.cloud.CloudFile;

import app.storage.AppEntry;
import app.storage.FileItem;
import app.storage.FolderInfo;
import app.storage.MediaItem;

import filesystem.FileNode;

import kotlin.Lazy;
import kotlin.LazyKt;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A singleton whose only field is INSTANCE. The static entry points reach the private instance
 * methods through it, so no sorting state survives from one call to the next.
 */
public final class SortHelper {
   public static final SortHelper INSTANCE = new SortHelper();

   private SortHelper() {
   }

   /**
    * Factory for the lazy delegate in sortFoldersByDate. It builds a fresh NaturalComparator,
    * which looks up the application locale at the moment the first tie needs it.
    */
   private static final SortHelper.NaturalComparator createItemCollator() {
      return new SortHelper.NaturalComparator();
   }

   /**
    * Stores the image sort type under "sort_image". getImageSort reads it back with default 2.
    */
   public static final void setImageSort(int sortType) {
      PrefStore.putInt2("sort_image", sortType);
   }

   /**
    * Forces the lazy delegate. The first call in a sort builds the comparator, and later ties in
    * the same sort reuse it.
    */
   private static final SortHelper.NaturalComparator resolveDateCollator(Lazy<SortHelper.NaturalComparator> collatorDelegate) {
      return collatorDelegate.getValue();
   }

   /**
    * getImageSubSort reads this value back and maps an unset -1 to 4.
    */
   public static final void setImageSubSort(int sortType) {
      INSTANCE.saveSortSub("sort_image_sub", sortType);
   }

   /**
    * Orders folders by getSize(), smaller first before any reversal, and breaks equal sizes by
    * lower-cased getName3(). sortFoldersByDate uses it, so sortFolders type 3 sorts by this size.
    */
   private static final int compareByDate(boolean ascending, Lazy collatorDelegate, FolderInfo d1, FolderInfo d2) {
      boolean d1Null = d1 == null;
      boolean d2Null = d2 == null;
      // Two nulls are equal. A single null returns 1 and sinks to the end; once the sorter applies
      // reverseOrder, nulls move to the front instead.
      if (d1Null && d2Null) {
         return 0;
      } else if (d1Null) {
         return 1;
      } else if (d2Null) {
         return -1;
      } else {
         long size1 = d1.getSize();
         long size2 = d2.getSize();
         if (size1 > size2) {
            return 1;
         } else if (d1.getSize() < d2.getSize()) {
            return -1;
         } else {
            // Equal sizes fall back to names. toLowerCaseLocale calls toLowerCase, so getName3()
            // must be non-null here.
            int result = resolveDateCollator(collatorDelegate).compare(INSTANCE.toLowerCaseLocale(d1.getName3()), INSTANCE.toLowerCaseLocale(d2.getName3()));
            // Negating when ascending cancels the sorter's reverseOrder wrap, so ties stay in name
            // order in both directions. Example: names "a" and "b" with ascending true give result
            // -1, this returns 1, reverseOrder turns it back to -1, and "a" still precedes "b".
            return ascending ? -result : result;
         }
      }
   }

   /**
    * Sorts folders by getMaxSize() through compareBySize; sortFolders calls it for type 2. With
    * ascending true the list runs from the largest maxSize down, and null or zero-maxSize folders
    * come first.
    */
   public static final void sortItemsByDate(List<? extends FolderInfo> list, boolean ascending) {
      if (list != null) {
         // The lazy delegate delays building the comparator and its Collator until the first tie
         // on maxSize. A list whose sizes all differ never builds it.
         Lazy<SortHelper.NaturalComparator> collatorDelegate = LazyKt.lazy(() -> createSizeCollator());
         Comparator<FolderInfo> comparator = (first, second) -> compareBySize(ascending, collatorDelegate, first, second);
         // reverseOrder flips the whole comparator, including the rule that puts nulls last.
         Object order = ascending ? Collections.reverseOrder(comparator) : comparator;
         // Sorts in place, so the list must support set. Empty and single-element lists come back
         // unchanged.
         Collections.sort(list, (Comparator)order);
      }
   }

   private static final SortHelper.NaturalComparator createSizeCollator() {
      return new SortHelper.NaturalComparator();
   }

   private static final SortHelper.NaturalComparator resolveSizeCollator(Lazy<SortHelper.NaturalComparator> collatorDelegate) {
      return collatorDelegate.getValue();
   }

   /**
    * A zero maxSize counts as a null folder. Example: maxSizes 0, 5, 3 sort to 3, 5, 0 before
    * reversal and to 0, 5, 3 after it.
    */
   private static final int compareBySize(boolean ascending, Lazy collatorDelegate, FolderInfo d1, FolderInfo d2) {
      boolean d1Null = d1 == null || d1.getMaxSize() == 0L;
      boolean d2Null = d2 == null || d2.getMaxSize() == 0L;
      if (d1Null && d2Null) {
         return 0;
      } else if (d1Null) {
         return 1;
      } else if (d2Null) {
         return -1;
      } else {
         long value1 = d1.getMaxSize();
         long value2 = d2.getMaxSize();
         if (value1 > value2) {
            return 1;
         } else if (d1.getMaxSize() < d2.getMaxSize()) {
            return -1;
         } else {
            int result = resolveSizeCollator(collatorDelegate).compare(INSTANCE.toLowerCaseLocale(d1.getName3()), INSTANCE.toLowerCaseLocale(d2.getName3()));
            return ascending ? -result : result;
         }
      }
   }

   /**
    * Every sub-sort setter funnels through here. getSortSub reads the same keys with -1 as the
    * default for an unset value.
    */
   private final void saveSortSub(String keySub, int subSort) {
      PrefStore.putInt2(keySub, subSort);
   }

   /**
    * Dispatches file nodes: 1 name, 2 last-modified, 3 size, 6 extension. Types 4, 5 and any other
    * value leave the list untouched. sortSub 4 means the unreversed order for name and extension
    * (A to Z) but the reversed order for date and size (newest or largest first). Example:
    * sortType 3 with sortSub 4 passes ascending true, so files of 10 and 20 bytes come out 20, 10.
    */
   public static final void sortDataItems(int sortType, int sortSub, List<? extends FileNode> data) {
      switch (sortType) {
         case 1:
            INSTANCE.sortItemsByName(data, sortSub != 4);
            break;
         case 2:
            INSTANCE.sortItemsByDate2(data, sortSub == 4);
            break;
         case 3:
            INSTANCE.sortItemsBySize(data, sortSub == 4);
            break;
         case 6:
            INSTANCE.sortItemsByType(data, sortSub != 4);
      }
   }

   /**
    * Default 3 when unset. It reads the same key as getAppSortType.
    */
   public static final int getAppSort() {
      return PrefStore.getInt2("sort_app", 3);
   }

   public static final void setVideoSort(int sortType) {
      PrefStore.putInt2("sort_video", sortType);
   }

   /**
    * compareItemsByName returns the plain name comparison with no further tie-break. ascending
    * true therefore reverses the names to Z to A and moves nameless nodes to the front.
    * Collections.sort is stable, so nodes with equal names keep their input order.
    */
   private final void sortItemsByName(List<? extends FileNode> list, boolean ascending) {
      if (list != null) {
         // Built eagerly because every comparison of two named nodes uses it.
         SortHelper.NaturalComparator collator = new SortHelper.NaturalComparator();
         Comparator<FileNode> comparator = (first, second) -> compareItemsByName(collator, first, second);
         Object order = ascending ? Collections.reverseOrder(comparator) : comparator;
         Collections.sort(list, (Comparator)order);
      }
   }

   public static final int getAppSortType() {
      return PrefStore.getInt2("sort_app", 3);
   }

   public static final void setVideoSubSort(int sortType) {
      INSTANCE.saveSortSub("sort_video_sub", sortType);
   }

   /**
    * The same reference, including two nulls, gives 0 at once. A node whose getName() is null
    * counts as null. Names go to the comparator as they are, and its primary-strength collator
    * already treats case-only differences as equal.
    */
   private static final int compareItemsByName(SortHelper.NaturalComparator collator, FileNode h1, FileNode h2) {
      if (h1 == h2) {
         return 0;
      } else {
         boolean h1Null = h1 == null || h1.getName() == null;
         boolean h2Null = h2 == null || h2.getName() == null;
         if (h1Null && h2Null) {
            return 0;
         } else if (h1Null) {
            return 1;
         } else if (h2Null) {
            return -1;
         } else {
            String name1 = h1.getName();
            String name2 = h2.getName();
            return collator.compare(name1, name2);
         }
      }
   }

   /**
    * An unset -1 becomes 4, the value the dispatchers test for, so without a stored choice the 4
    * direction applies. getAppSubSortType performs the same read.
    */
   public static final int getAppSubSort() {
      int sub = INSTANCE.getSortSub("sort_app_sub");
      return sub == -1 ? 4 : sub;
   }

   public static final void setZipSort(int sortType) {
      PrefStore.putInt2("sort_zip", sortType);
   }

   /**
    * Smallest to largest before reversal. sortDataItems passes ascending true for sortSub 4, which
    * gives largest first.
    */
   private final void sortItemsBySize(List<? extends FileNode> list, boolean ascending) {
      if (list != null) {
         // The name comparator is built only when two nodes have the same getSize().
         Lazy<SortHelper.NaturalComparator> collatorDelegate = LazyKt.lazy(() -> createNameCollator());
         Comparator<FileNode> comparator = (first, second) -> compareItemsBySize(ascending, collatorDelegate, first, second);
         Object order = ascending ? Collections.reverseOrder(comparator) : comparator;
         Collections.sort(list, (Comparator)order);
      }
   }

   public static final int getAppSubSortType() {
      int sub = INSTANCE.getSortSub("sort_app_sub");
      return sub == -1 ? 4 : sub;
   }

   public static final void setZipSubSort(int sortType) {
      INSTANCE.saveSortSub("sort_zip_sub", sortType);
   }

   private static final SortHelper.NaturalComparator createNameCollator() {
      return new SortHelper.NaturalComparator();
   }

   /**
    * Default 2 when nothing is stored under "sort_audio".
    */
   public static final int getAudioSort() {
      return PrefStore.getInt2("sort_audio", 2);
   }

   /**
    * App entries: 1 name, 2 last-modified time through sortAudioByType, 3 the size field. No case
    * exists for 6, so type 6 leaves the list as it is.
    */
   public static final void sortAudioFiles(int sortType, int sortSub, List<? extends AppEntry> audios) {
      if (audios != null) {
         switch (sortType) {
            case 1:
               INSTANCE.sortAudioByName(audios, sortSub != 4);
               break;
            case 2:
               INSTANCE.sortAudioByType(audios, sortSub == 4);
               break;
            case 3:
               INSTANCE.sortAudioBySize(audios, sortSub == 4);
         }
      }
   }

   private static final SortHelper.NaturalComparator resolveNameCollator(Lazy<SortHelper.NaturalComparator> collatorDelegate) {
      return collatorDelegate.getValue();
   }

   /**
    * Orders nodes by getSize(), smaller first before reversal, with nulls last. Equal sizes fall
    * back to lower-cased getName(), which must then be non-null.
    */
   private static final int compareItemsBySize(boolean ascending, Lazy collatorDelegate, FileNode d1, FileNode d2) {
      if (d1 == d2) {
         return 0;
      } else {
         boolean d1Null = d1 == null;
         boolean d2Null = d2 == null;
         if (d1Null && d2Null) {
            return 0;
         } else if (d1Null) {
            return 1;
         } else if (d2Null) {
            return -1;
         } else {
            long size1 = d1.getSize();
            long size2 = d2.getSize();
            if (size1 > size2) {
               return 1;
            } else if (d1.getSize() < d2.getSize()) {
               return -1;
            } else {
               int result = resolveNameCollator(collatorDelegate).compare(INSTANCE.toLowerCaseLocale(d1.getName()), INSTANCE.toLowerCaseLocale(d2.getName()));
               // Same cancellation as in compareByDate: together with the sorter's reverseOrder,
               // equal-size nodes stay in name order.
               return ascending ? -result : result;
            }
         }
      }
   }

   /**
    * Maps an unset -1 to 4, like the app and image sub-sort getters.
    */
   public static final int getAudioSubSort() {
      int sub = INSTANCE.getSortSub("sort_audio_sub");
      return sub == -1 ? 4 : sub;
   }

   /**
    * sortSub 4 passes ascending false, which keeps the natural A to Z order; any other value
    * reverses it.
    */
   private final void sortAudioByName(List<? extends AppEntry> list, boolean ascending) {
      if (list != null) {
         SortHelper.NaturalComparator collator = new SortHelper.NaturalComparator();
         Comparator<AppEntry> comparator = (first, second) -> compareAudioByName(collator, first, second);
         Object order = ascending ? Collections.reverseOrder(comparator) : comparator;
         Collections.sort(list, (Comparator)order);
      }
   }

   /**
    * An entry whose name field is null counts as null and sorts last before reversal. Otherwise
    * getName() is compared without lower-casing.
    */
   private static final int compareAudioByName(SortHelper.NaturalComparator collator, AppEntry info1, AppEntry info2) {
      if (info1 == info2) {
         return 0;
      } else {
         boolean i1Null = info1 == null || info1.name == null;
         boolean i2Null = info2 == null || info2.name == null;
         if (i1Null && i2Null) {
            return 0;
         } else if (i1Null) {
            return 1;
         } else if (i2Null) {
            return -1;
         } else {
            String name1 = info1.getName();
            String name2 = info2.getName();
            return collator.compare(name1, name2);
         }
      }
   }

   /**
    * Maps sort types 1 to 6 to menu item ids, and fromSortMenuId is its inverse:
    * fromSortMenuId(getSortMenuId(n)) returns n for each n from 1 to 6. Unknown types give 0.
    */
   public static final int getSortMenuId(int sortType) {
      switch (sortType) {
         case 1:
            return R.id.a12;
         case 2:
            return R.id.a10;
         case 3:
            return R.id.a14;
         case 4:
            return R.id.a0z;
         case 5:
            return R.id.a11;
         case 6:
            return R.id.a15;
         default:
            return 0;
      }
   }

   /**
    * Used for sortType 2 on file nodes. The order is oldest first before reversal, so sortSub 4
    * gives newest first.
    */
   private final void sortItemsByDate2(List<? extends FileNode> list, boolean ascending) {
      if (null != list) {
         Lazy<SortHelper.NaturalComparator> collatorDelegate = LazyKt.lazy(() -> createDateCollator2());
         Comparator<FileNode> comparator = (first, second) -> compareItemsByDate(ascending, collatorDelegate, first, second);
         Object order = ascending ? Collections.reverseOrder(comparator) : comparator;
         Collections.sort(list, (Comparator)order);
      }
   }

   /**
    * Global fallback that getCloudFileSort uses when no per-type value is stored. It is -1 when
    * neither value is set.
    */
   private final int getCloudSortDefault() {
      return PrefStore.getInt2("sort_cloud_file", -1);
   }

   /**
    * Orders nodes by getLastModified(), earlier first, with null nodes last. Equal times fall back
    * to lower-cased names, whose sign the ascending flag adjusts to offset the outer reverseOrder.
    */
   private static final int compareItemsByDate(boolean ascending, Lazy collatorDelegate, FileNode fileA, FileNode fileB) {
      if (fileA == fileB) {
         return 0;
      } else {
         boolean f1Null = (fileA == null);
         boolean f2Null = (fileB == null);
         if (f1Null && f2Null) {
            return 0;
         } else if (f1Null) {
            return 1;
         } else if (f2Null) {
            return -1;
         } else {
            long modified1 = fileA.getLastModified();
            long modified2 = fileB.getLastModified();
            if (modified1 > modified2) {
               return 1;
            } else if (fileA.getLastModified() < fileB.getLastModified()) {
               return -1;
            } else {
               int result = resolveCloudCollator(collatorDelegate).compare(INSTANCE.toLowerCaseLocale(fileA.getName()), INSTANCE.toLowerCaseLocale(fileB.getName()));
               return ascending ? -result : result;
            }
         }
      }
   }

   /**
    * Orders app entries by their size field. Reached from sortAudioFiles for type 3.
    */
   private final void sortAudioBySize(List<? extends AppEntry> list, boolean ascending) {
      if (null != list) {
         // The lazy delegate builds the comparator only when two entries have equal size fields.
         Lazy<SortHelper.NaturalComparator> collatorDelegate = LazyKt.lazy(() -> createAudioCollator());
         Comparator<AppEntry> comparator = (first, second) -> compareAudioBySize(ascending, collatorDelegate, first, second);
         Object order = ascending ? Collections.reverseOrder(comparator) : comparator;
         Collections.sort(list, (Comparator)order);
      }
   }

   private static final SortHelper.NaturalComparator createDateCollator2() {
      return new SortHelper.NaturalComparator();
   }

   private static final SortHelper.NaturalComparator createAudioCollator() {
      return new SortHelper.NaturalComparator();
   }

   private static final SortHelper.NaturalComparator resolveCloudCollator(Lazy<SortHelper.NaturalComparator> collatorDelegate) {
      return collatorDelegate.getValue();
   }

   /**
    * Fallback for getCloudFileSubSort. It reads the shared "sort_cloud_file_sub" key and may
    * itself return -1.
    */
   private final int getCloudSubSortDefault() {
      return this.getSortSub("sort_cloud_file_sub");
   }

   private static final SortHelper.NaturalComparator resolveAudioCollator(Lazy<SortHelper.NaturalComparator> collatorDelegate) {
      return collatorDelegate.getValue();
   }

   /**
    * Reads the size and name fields directly rather than through getters. Equal sizes compare by
    * lower-cased name, so the name field must be non-null whenever sizes tie.
    */
   private static final int compareAudioBySize(boolean ascending, Lazy collatorDelegate, AppEntry fileA, AppEntry fileB) {
      if (fileA == fileB) {
         return 0;
      } else {
         boolean f1Null = fileA == null;
         boolean f2Null = fileB == null;
         if (f1Null && f2Null) {
            return 0;
         } else if (f1Null) {
            return 1;
         } else if (f2Null) {
            return -1;
         } else {
            long size1 = fileA.size;
            long size2 = fileB.size;
            if (size1 > size2) {
               return 1;
            } else if (fileA.size < size2) {
               return -1;
            } else {
               int result = resolveAudioCollator(collatorDelegate).compare(INSTANCE.toLowerCaseLocale(fileA.name), INSTANCE.toLowerCaseLocale(fileB.name));
               return ascending ? -result : result;
            }
         }
      }
   }

   /**
    * This sorter has no null check, so the list must be non-null. Extensions run A to Z before
    * reversal, and the comparator flips the name tie-break itself so names read A to Z either way.
    * Example: a.txt, b.pdf, c.txt with ascending false sort to b.pdf, a.txt, c.txt; with ascending
    * true they sort to a.txt, c.txt, b.pdf.
    */
   private final void sortItemsByType(List<? extends FileNode> list, boolean ascending) {
      SortHelper.NaturalComparator collator = new SortHelper.NaturalComparator();
      Comparator<FileNode> comparator = (first, second) -> compareItemsByExtension(collator, ascending, first, second);
      Object order = ascending ? Collections.reverseOrder(comparator) : comparator;
      Collections.sort(list, (Comparator)order);
   }

   /**
    * Default -1; sortDocFiles ignores that value because no case matches it.
    */
   public static final int getDocSort() {
      return PrefStore.getInt2("sort_doc", -1);
   }

   /**
    * Orders app entries by last-modified time through compareAudioByDate. sortAudioFiles calls it
    * for type 2.
    */
   private final void sortAudioByType(List<? extends AppEntry> list, boolean ascending) {
      if (null != list) {
         Lazy<SortHelper.NaturalComparator> collatorDelegate = LazyKt.lazy(() -> createDocCollator());
         Comparator<AppEntry> comparator = (first, second) -> compareAudioByDate(ascending, collatorDelegate, first, second);
         Object order = ascending ? Collections.reverseOrder(comparator) : comparator;
         Collections.sort(list, (Comparator)order);
      }
   }

   /**
    * A node counts as null when it or its name is null, and its extension is then never computed.
    * Extensions go through NaturalComparator, so "mp3" and "mp4" compare their digits as numbers:
    * 3 is less than 4.
    */
   private static final int compareItemsByExtension(SortHelper.NaturalComparator collator, boolean ascending, FileNode f1, FileNode f2) {
      if (f1 == f2) {
         return 0;
      } else {
         String extension = f1 != null && f1.getName() != null ? INSTANCE.getFileExtension2(f1.getName()) : null;
         boolean fname1Null = extension == null;
         extension = f2 != null && f2.getName() != null ? INSTANCE.getFileExtension2(f2.getName()) : null;
         boolean fname2Null = extension == null;
         if (fname1Null && fname2Null) {
            return 0;
         } else if (fname1Null) {
            return 1;
         } else if (fname2Null) {
            return -1;
         } else {
            int result = collator.compare(INSTANCE.getFileExtension2(f1.getName()), INSTANCE.getFileExtension2(f2.getName()));
            // Equal extensions fall back to the full name. Negating when ascending offsets the
            // outer reverseOrder, so names within one extension stay A to Z.
            return result != 0 ? result : (!ascending ? collator.compare(f1.getName(), f2.getName()) : -collator.compare(f1.getName(), f2.getName()));
         }
      }
   }

   /**
    * Returns the raw value, -1 when unset, without the mapping to 4. With -1, the name and type
    * sorts in sortDocFiles take the reversed branch.
    */
   public static final int getDocSubSort() {
      return INSTANCE.getSortSub("sort_doc_sub");
   }

   private static final SortHelper.NaturalComparator createDocCollator() {
      return new SortHelper.NaturalComparator();
   }

   /**
    * FileItem lists: 1 name, 2 last-modified, 3 length(), 6 extension then name. Each branch
    * catches IllegalArgumentException, which the JDK sort raises when it detects a comparator
    * breaking its contract. The exception is printed and recorded with Crashlytics, and the method
    * returns normally.
    */
   public static final void sortZipFiles(int sortType, int sortSub, List<? extends FileItem> files) {
      if (files != null) {
         switch (sortType) {
            case 1:
               try {
                  INSTANCE.sortZipByName(files, sortSub != 4);
               } catch (IllegalArgumentException e) {
                  e.printStackTrace();
                  FirebaseCrashlytics.getInstance().recordException(e);
               }
               break;
            case 2:
               try {
                  sortFilesByDate(files, sortSub == 4);
               } catch (IllegalArgumentException e) {
                  e.printStackTrace();
                  FirebaseCrashlytics.getInstance().recordException(e);
               }
               break;
            case 3:
               try {
                  INSTANCE.sortFilesBySize(files, sortSub == 4);
               } catch (IllegalArgumentException e) {
                  e.printStackTrace();
                  FirebaseCrashlytics.getInstance().recordException(e);
               }
               break;
            case 6:
               try {
                  INSTANCE.sortFilesByName(files, sortSub != 4);
               } catch (IllegalArgumentException e) {
                  e.printStackTrace();
                  FirebaseCrashlytics.getInstance().recordException(e);
               }
         }
      }
   }

   private static final SortHelper.NaturalComparator resolveDocCollator(Lazy<SortHelper.NaturalComparator> collatorDelegate) {
      return collatorDelegate.getValue();
   }

   /**
    * Type 1 for FileItem lists. Entries whose file field is null count as null, and the rest
    * compare by getName().
    */
   private final void sortZipByName(List<? extends FileItem> list, boolean ascending) {
      if (list != null) {
         SortHelper.NaturalComparator collator = new SortHelper.NaturalComparator();
         Comparator<FileItem> comparator = (first, second) -> compareFileByName(collator, first, second);
         Object order = ascending ? Collections.reverseOrder(comparator) : comparator;
         Collections.sort(list, (Comparator)order);
      }
   }

   /**
    * An entry that is null, whose exists() is false, or whose lastModified is 0 counts as missing
    * and goes last before reversal. Example: times 0, 200, 100 sort to 100, 200, 0.
    */
   private static final int compareAudioByDate(boolean ascending, Lazy collatorDelegate, AppEntry fileA, AppEntry fileB) {
      if (fileA == fileB) {
         return 0;
      } else {
         boolean f1Null = fileA == null || !fileA.exists() || fileA.getLastModified() == 0L;
         boolean f2Null = fileB == null || !fileB.exists() || fileB.getLastModified() == 0L;
         if (f1Null && f2Null) {
            return 0;
         } else if (f1Null) {
            return 1;
         } else if (f2Null) {
            return -1;
         } else {
            long modified1 = fileA.getLastModified();
            long modified2 = fileB.getLastModified();
            if (modified1 > modified2) {
               return 1;
            } else if (fileA.getLastModified() < fileB.getLastModified()) {
               return -1;
            } else {
               // Equal times fall back to the lower-cased name field, which must be non-null on
               // this path.
               int result = resolveDocCollator(collatorDelegate).compare(INSTANCE.toLowerCaseLocale(fileA.name), INSTANCE.toLowerCaseLocale(fileB.name));
               return ascending ? -result : result;
            }
         }
      }
   }

   /**
    * A FileItem whose file field is null counts as null. For the others, getName() must be
    * non-null because NaturalComparator calls length() on it.
    */
   private static final int compareFileByName(SortHelper.NaturalComparator collator, FileItem f1, FileItem f2) {
      if (f1 == f2) {
         return 0;
      } else {
         boolean f1Null = f1 == null || f1.file == null;
         boolean f2Null = f2 == null || f2.file == null;
         if (f1Null && f2Null) {
            return 0;
         } else if (f1Null) {
            return 1;
         } else if (f2Null) {
            return -1;
         } else {
            String name1 = f1.getName();
            String name2 = f2.getName();
            return collator.compare(name1, name2);
         }
      }
   }

   /**
    * Cloud files: 1 name, 2 last-modified, 3 size, 6 extension. The name, date and size sorters
    * return early on a null list, but for type 6 data must be non-null because sortVideosByType
    * uses it directly.
    */
   public static final void sortVideoFiles(int sortType, int sortSub, List<? extends CloudFile> data) {
      switch (sortType) {
         case 1:
            INSTANCE.sortVideoByName(data, sortSub != 4);
            break;
         case 2:
            INSTANCE.sortImagesByDate(data, sortSub == 4);
            break;
         case 3:
            INSTANCE.sortImagesBySize(data, sortSub == 4);
            break;
         case 6:
            INSTANCE.sortVideosByType(data, sortSub != 4);
      }
   }

   /**
    * length() is the primary key. Equal lengths fall back to lower-cased getName() through the
    * lazily built comparator.
    */
   private final void sortFilesBySize(List<? extends FileItem> list, boolean ascending) {
      if (list != null) {
         Lazy<SortHelper.NaturalComparator> collatorDelegate = LazyKt.lazy(() -> createFileCollator());
         Comparator<FileItem> comparator = (first, second) -> compareFilesBySize(ascending, collatorDelegate, first, second);
         Object order = ascending ? Collections.reverseOrder(comparator) : comparator;
         Collections.sort(list, (Comparator)order);
      }
   }

   /**
    * Raw value, -1 when unset.
    */
   public static final int getFileSubSort() {
      return INSTANCE.getSortSub("sort_file_sub");
   }

   /**
    * Type 1 for cloud files. sortSub 4 keeps A to Z, and any other value reverses it.
    */
   private final void sortVideoByName(List<? extends CloudFile> list, boolean ascending) {
      if (list != null) {
         SortHelper.NaturalComparator collator = new SortHelper.NaturalComparator();
         Comparator<CloudFile> comparator = (first, second) -> compareImageByName(collator, first, second);
         Object order = ascending ? Collections.reverseOrder(comparator) : comparator;
         Collections.sort(list, (Comparator)order);
      }
   }

   private static final SortHelper.NaturalComparator createFileCollator() {
      return new SortHelper.NaturalComparator();
   }

   /**
    * Default 2 when nothing is stored under "sort_image".
    */
   public static final int getImageSort() {
      return PrefStore.getInt2("sort_image", 2);
   }

   /**
    * A cloud file whose getName() is null counts as null. Named files compare by the untouched
    * name.
    */
   private static final int compareImageByName(SortHelper.NaturalComparator collator, CloudFile f1, CloudFile f2) {
      if (f1 == f2) {
         return 0;
      } else {
         boolean f1Null = f1 == null || f1.getName() == null;
         boolean f2Null = f2 == null || f2.getName() == null;
         if (f1Null && f2Null) {
            return 0;
         } else if (f1Null) {
            return 1;
         } else if (f2Null) {
            return -1;
         } else {
            String name1 = f1.getName();
            String name2 = f2.getName();
            return collator.compare(name1, name2);
         }
      }
   }

   private static final SortHelper.NaturalComparator resolveFileCollator(Lazy<SortHelper.NaturalComparator> collatorDelegate) {
      return collatorDelegate.getValue();
   }

   /**
    * Maps an unset -1 to 4 so the dispatchers see their default direction.
    */
   public static final int getImageSubSort() {
      int sub = INSTANCE.getSortSub("sort_image_sub");
      return sub == -1 ? 4 : sub;
   }

   /**
    * Orders cloud files by getSize(), smaller first before reversal. The comparator is built only
    * on the first tie.
    */
   private final void sortImagesBySize(List<? extends CloudFile> list, boolean ascending) {
      if (list != null) {
         Lazy<SortHelper.NaturalComparator> collatorDelegate = LazyKt.lazy(() -> createImageCollator());
         Comparator<CloudFile> comparator = (first, second) -> compareImagesBySize(ascending, collatorDelegate, first, second);
         Object order = ascending ? Collections.reverseOrder(comparator) : comparator;
         Collections.sort(list, (Comparator)order);
      }
   }

   /**
    * A FileItem without a file counts as null.
    */
   private static final int compareFilesBySize(boolean ascending, Lazy collatorDelegate, FileItem fileA, FileItem fileB) {
      if (fileA == fileB) {
         return 0;
      } else {
         boolean f1Null = fileA == null || fileA.file == null;
         boolean f2Null = fileB == null || fileB.file == null;
         if (f1Null && f2Null) {
            return 0;
         } else if (f1Null) {
            return 1;
         } else if (f2Null) {
            return -1;
         } else {
            // Compare file sizes first
            long length1 = fileA.length();
            long length2 = fileB.length();
            if (length1 > length2) {
               return 1;
            } else if (fileA.length() < fileB.length()) {
               return -1;
            } else {
               // Equal lengths fall back to names. toLowerCaseLocale requires getName() to be
               // non-null here.
               int result = resolveFileCollator(collatorDelegate).compare(INSTANCE.toLowerCaseLocale(fileA.getName()), INSTANCE.toLowerCaseLocale(fileB.getName()));
               return ascending ? -result : result;
            }
         }
      }
   }

   /**
    * Inverse of getSortMenuId, switching on the generated R.id constants. Any other id gives -1.
    */
   public static final int fromSortMenuId(int sortMenuId) {
      switch (sortMenuId) {
         case R.id.a0z:
            return 4;
         case R.id.a10:
            return 2;
         case R.id.a11:
            return 5;
         case R.id.a12:
            return 1;
         case R.id.a14:
            return 3;
         case R.id.a15:
            return 6;
         default:
            return -1;
      }
   }

   private static final SortHelper.NaturalComparator createImageCollator() {
      return new SortHelper.NaturalComparator();
   }

   /**
    * Public and static, so sortZipFiles calls it without INSTANCE. The order is oldest first
    * before reversal, and ascending true gives newest first.
    */
   public static final void sortFilesByDate(List<? extends FileItem> list, boolean ascending) {
      if (list != null) {
         Lazy<SortHelper.NaturalComparator> collatorDelegate = LazyKt.lazy(() -> createFileDateCollator());
         Comparator<FileItem> comparator = (first, second) -> compareFilesByDate(ascending, collatorDelegate, first, second);
         Object order = ascending ? Collections.reverseOrder(comparator) : comparator;
         Collections.sort(list, (Comparator)order);
      }
   }

   private static final SortHelper.NaturalComparator resolveImageCollator(Lazy<SortHelper.NaturalComparator> collatorDelegate) {
      return collatorDelegate.getValue();
   }

   private static final SortHelper.NaturalComparator createFileDateCollator() {
      return new SortHelper.NaturalComparator();
   }

   /**
    * Orders cloud files by getSize() with nulls last. Equal sizes compare by lower-cased name, and
    * the sign adjustment offsets the outer reverseOrder.
    */
   private static final int compareImagesBySize(boolean ascending, Lazy collatorDelegate, CloudFile fileA, CloudFile fileB) {
      if (fileA == fileB) {
         return 0;
      } else {
         boolean f1Null = fileA == null;
         boolean f2Null = fileB == null;
         if (f1Null && f2Null) {
            return 0;
         } else if (f1Null) {
            return 1;
         } else if (f2Null) {
            return -1;
         } else {
            long size1 = fileA.getSize();
            long size2 = fileB.getSize();
            if (size1 > size2) {
               return 1;
            } else if (fileA.getSize() < fileB.getSize()) {
               return -1;
            } else {
               int result = resolveImageCollator(collatorDelegate).compare(INSTANCE.toLowerCaseLocale(fileA.getName()), INSTANCE.toLowerCaseLocale(fileB.getName()));
               return ascending ? -result : result;
            }
         }
      }
   }

   private static final SortHelper.NaturalComparator resolveFileDateCollator(Lazy<SortHelper.NaturalComparator> collatorDelegate) {
      return collatorDelegate.getValue();
   }

   /**
    * Prefixes the view type with the sort key, so buildSortKey(3, "grid") gives "size_grid". Types
    * other than 1, 2, 3 and 6 return viewType unchanged, and a null viewType becomes "name_null"
    * and so on through string concatenation.
    */
   public static final String buildSortKey(int sortType, String viewType) {
      switch (sortType) {
         case 1:
            viewType = "name_" + viewType;
            break;
         case 2:
            viewType = "date_" + viewType;
            break;
         case 3:
            viewType = "size_" + viewType;
            break;
         case 6:
            viewType = "type_" + viewType;
      }

      return viewType;
   }

   /**
    * Orders cloud files by getLastModified() through compareVideosByDate. sortVideoFiles calls it
    * for type 2.
    */
   private final void sortImagesByDate(List<? extends CloudFile> list, boolean ascending) {
      if (list != null) {
         Lazy<SortHelper.NaturalComparator> collatorDelegate = LazyKt.lazy(() -> createVideoCollator());
         Comparator<CloudFile> comparator = (first, second) -> compareVideosByDate(ascending, collatorDelegate, first, second);
         Object order = ascending ? Collections.reverseOrder(comparator) : comparator;
         Collections.sort(list, (Comparator)order);
      }
   }

   /**
    * A FileItem whose file field is null counts as null. The others are ordered by
    * getLastModified(), and equal times fall back to lower-cased names.
    */
   private static final int compareFilesByDate(boolean ascending, Lazy collatorDelegate, FileItem fileA, FileItem fileB) {
      if (fileA == fileB) {
         return 0;
      } else {
         boolean f1Null = fileA == null || fileA.file == null;
         boolean f2Null = fileB == null || fileB.file == null;
         if (f1Null && f2Null) {
            return 0;
         } else if (f1Null) {
            return 1;
         } else if (f2Null) {
            return -1;
         } else {
            long modified1 = fileA.getLastModified();
            long modified2 = fileB.getLastModified();
            if (modified1 > modified2) {
               return 1;
            } else if (modified1 < modified2) {
               return -1;
            } else {
               int result = resolveFileDateCollator(collatorDelegate).compare(INSTANCE.toLowerCaseLocale(fileA.getName()), INSTANCE.toLowerCaseLocale(fileB.getName()));
               return ascending ? -result : result;
            }
         }
      }
   }

   private static final SortHelper.NaturalComparator createVideoCollator() {
      return new SortHelper.NaturalComparator();
   }

   /**
    * Reached for type 6 in sortZipFiles. compareFileNames compares extensions first, so this is
    * the type sort for FileItem lists.
    */
   private final void sortFilesByName(List<? extends FileItem> list, boolean ascending) {
      if (list != null) {
         SortHelper.NaturalComparator collator = new SortHelper.NaturalComparator();
         Comparator<FileItem> comparator = (first, second) -> compareFileNames(collator, ascending, first, second);
         Object order = ascending ? Collections.reverseOrder(comparator) : comparator;
         Collections.sort(list, (Comparator)order);
      }
   }

   private static final SortHelper.NaturalComparator resolveVideoCollator(Lazy<SortHelper.NaturalComparator> collatorDelegate) {
      return collatorDelegate.getValue();
   }

   /**
    * The null test looks at the file field, so getName() of a non-null entry goes to
    * getFileExtension2 as it is. Equal extensions fall back to the full name, with the sign
    * adjusted by ascending so names stay A to Z after reversal.
    */
   private static final int compareFileNames(SortHelper.NaturalComparator collator, boolean ascending, FileItem f1, FileItem f2) {
      if (f1 == f2) {
         return 0;
      } else {
         boolean f1Null = f1 == null || f1.file == null;
         boolean f2Null = f2 == null || f2.file == null;
         if (f1Null && f2Null) {
            return 0;
         } else if (f1Null) {
            return 1;
         } else if (f2Null) {
            return -1;
         } else {
            int result = collator.compare(INSTANCE.getFileExtension2(f1.getName()), INSTANCE.getFileExtension2(f2.getName()));
            return result != 0 ? result : (!ascending ? collator.compare(f1.getName(), f2.getName()) : -collator.compare(f1.getName(), f2.getName()));
         }
      }
   }

   /**
    * Shared read for all sub-sort keys. -1 signals that nothing is stored.
    */
   private final int getSortSub(String keySub) {
      return PrefStore.getInt2(keySub, -1);
   }

   /**
    * Orders cloud files by getLastModified(), earlier first before reversal, with nulls last.
    * Equal times compare by lower-cased name.
    */
   private static final int compareVideosByDate(boolean ascending, Lazy collatorDelegate, CloudFile fileA, CloudFile fileB) {
      if (fileA == fileB) {
         return 0;
      } else {
         boolean f1Null = fileA == null;
         boolean f2Null = fileB == null;
         if (f1Null && f2Null) {
            return 0;
         } else if (f1Null) {
            return 1;
         } else if (f2Null) {
            return -1;
         } else {
            long modified1 = fileA.getLastModified();
            long modified2 = fileB.getLastModified();
            if (modified1 > modified2) {
               return 1;
            } else if (fileA.getLastModified() < fileB.getLastModified()) {
               return -1;
            } else {
               int result = resolveVideoCollator(collatorDelegate).compare(INSTANCE.toLowerCaseLocale(fileA.getName()), INSTANCE.toLowerCaseLocale(fileB.getName()));
               return ascending ? -result : result;
            }
         }
      }
   }

   /**
    * Folders: types 1 and 6 both sort by getName3(), 2 by getMaxSize() through sortItemsByDate,
    * and 3 by getSize() through sortFoldersByDate.
    */
   public static final void sortFolders(int sortType, int sortSub, List<? extends FolderInfo> folders) {
      if (folders != null) {
         switch (sortType) {
            case 1:
               INSTANCE.sortFoldersByName(folders, sortSub != 4);
               break;
            case 2:
               sortItemsByDate(folders, sortSub == 4);
               break;
            case 3:
               INSTANCE.sortFoldersByDate(folders, sortSub == 4);
               break;
            case 6:
               INSTANCE.sortFoldersByName(folders, sortSub != 4);
         }
      }
   }

   /**
    * Delegates to FileUtils.getFileExtension on the bare name. The result feeds the extension
    * comparisons.
    */
   private final String getFileExtension2(String name) {
      String extension = FileUtils.getFileExtension(name);
      return extension;
   }

   /**
    * This sorter has no null check, so the list must be non-null. The extension order is reversed
    * when ascending is true, while the name tie-break stays A to Z.
    */
   private final void sortVideosByType(List<? extends CloudFile> list, boolean ascending) {
      SortHelper.NaturalComparator collator = new SortHelper.NaturalComparator();
      Comparator<CloudFile> comparator = (first, second) -> compareVideosByType(collator, ascending, first, second);
      Object order = ascending ? Collections.reverseOrder(comparator) : comparator;
      Collections.sort(list, (Comparator)order);
   }

   /**
    * Lower-cases with the locale from MyApplication.helper, the same locale the NaturalComparator
    * collator uses. text must be non-null.
    */
   private final String toLowerCaseLocale(String text) {
      String lowerCase = text.toLowerCase(MyApplication.helper.getInstance().getLocale());
      return lowerCase;
   }

   /**
    * Default 2 when nothing is stored under "sort_video".
    */
   public static final int getVideoSort() {
      return PrefStore.getInt2("sort_video", 2);
   }

   /**
    * A cloud file counts as null when it or its name is null. Otherwise extensions are compared
    * naturally, then full names with the sign adjusted for the outer reverseOrder.
    */
   private static final int compareVideosByType(SortHelper.NaturalComparator collator, boolean ascending, CloudFile f1, CloudFile f2) {
      if (f1 == f2) {
         return 0;
      } else {
         String extension = f1 != null && f1.getName() != null ? INSTANCE.getFileExtension2(f1.getName()) : null;
         boolean fname1Null = extension == null;
         extension = f2 != null && f2.getName() != null ? INSTANCE.getFileExtension2(f2.getName()) : null;
         boolean fname2Null = extension == null;
         if (fname1Null && fname2Null) {
            return 0;
         } else if (fname1Null) {
            return 1;
         } else if (fname2Null) {
            return -1;
         } else {
            int result = collator.compare(INSTANCE.getFileExtension2(f1.getName()), INSTANCE.getFileExtension2(f2.getName()));
            return result != 0 ? result : (!ascending ? collator.compare(f1.getName(), f2.getName()) : -collator.compare(f1.getName(), f2.getName()));
         }
      }
   }

   /**
    * An unset -1 becomes 4.
    */
   public static final int getVideoSubSort() {
      int sub = INSTANCE.getSortSub("sort_video_sub");
      return sub == -1 ? 4 : sub;
   }

   /**
    * Media items: 1 name, 2 last-modified, 3 getId(), 6 extension.
    */
   public static final void sortDocFiles(int sortType, int sortSub, List<? extends MediaItem> files) {
      if (files != null) {
         switch (sortType) {
            case 1:
               INSTANCE.sortZipFilesByName(files, sortSub != 4);
               break;
            case 2:
               INSTANCE.sortDocsByDate(files, sortSub == 4);
               break;
            case 3:
               INSTANCE.sortDocsBySize(files, sortSub == 4);
               break;
            case 6:
               INSTANCE.sortDocsByType(files, sortSub != 4);
         }
      }
   }

   /**
    * Default -1, which matches no case in sortZipFiles.
    */
   public static final int getZipSort() {
      return PrefStore.getInt2("sort_zip", -1);
   }

   /**
    * Only this name sort catches IllegalArgumentException from Collections.sort. It prints the
    * trace without reporting to Crashlytics.
    */
   private final void sortZipFilesByName(List<? extends MediaItem> list, boolean ascending) {
      if (list != null) {
         SortHelper.NaturalComparator collator = new SortHelper.NaturalComparator();
         Comparator<MediaItem> comparator = (first, second) -> compareDocByName(collator, first, second);

         try {
            Object order = ascending ? Collections.reverseOrder(comparator) : comparator;
            Collections.sort(list, (Comparator)order);
         } catch (IllegalArgumentException e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Raw value, -1 when unset.
    */
   public static final int getZipSubSort() {
      return INSTANCE.getSortSub("sort_zip_sub");
   }

   /**
    * An item whose getName() is null counts as null. Named items compare by the name as given.
    */
   private static final int compareDocByName(SortHelper.NaturalComparator collator, MediaItem f1, MediaItem f2) {
      if (f1 == f2) {
         return 0;
      } else {
         boolean f1Null = f1 == null || f1.getName() == null;
         boolean f2Null = f2 == null || f2.getName() == null;
         if (f1Null && f2Null) {
            return 0;
         } else if (f1Null) {
            return 1;
         } else if (f2Null) {
            return -1;
         } else {
            String name1 = f1.getName();
            String name2 = f2.getName();
            return collator.compare(name1, name2);
         }
      }
   }

   /**
    * Writes "sort_app"; getAppSort and getAppSortType read it back with default 3.
    */
   public static final void setAppSort(int sortType) {
      PrefStore.putInt2("sort_app", sortType);
   }

   /**
    * Orders media items through compareDocsBySize. sortDocFiles calls it for type 3.
    */
   private final void sortDocsBySize(List<? extends MediaItem> list, boolean ascending) {
      if (list != null) {
         Lazy<SortHelper.NaturalComparator> collatorDelegate = LazyKt.lazy(() -> createDocDateCollator());
         Comparator<MediaItem> comparator = (first, second) -> compareDocsBySize(ascending, collatorDelegate, first, second);
         Object order = ascending ? Collections.reverseOrder(comparator) : comparator;
         Collections.sort(list, (Comparator)order);
      }
   }

   /**
    * Writes the same "sort_app" key as setAppSort, so whichever of the two runs last decides the
    * stored value.
    */
   public static final void setAppSortOrder(int sortSub) {
      PrefStore.putInt2("sort_app", sortSub);
   }

   private static final SortHelper.NaturalComparator createDocDateCollator() {
      return new SortHelper.NaturalComparator();
   }

   /**
    * Same key as setAppSubSortOrder. getAppSubSort reads it back.
    */
   public static final void setAppSubSort(int sortSub) {
      INSTANCE.saveSortSub("sort_app_sub", sortSub);
   }

   private static final SortHelper.NaturalComparator resolveDocDateCollator(Lazy<SortHelper.NaturalComparator> collatorDelegate) {
      return collatorDelegate.getValue();
   }

   /**
    * Writes "sort_app_sub", exactly like setAppSubSort.
    */
   public static final void setAppSubSortOrder(int sortSub) {
      INSTANCE.saveSortSub("sort_app_sub", sortSub);
   }

   /**
    * Null items go last before reversal. The others are ordered by getId(), smaller first, and
    * equal ids fall back to lower-cased names.
    */
   private static final int compareDocsBySize(boolean ascending, Lazy collatorDelegate, MediaItem fileA, MediaItem fileB) {
      if (fileA == fileB) {
         return 0;
      } else {
         boolean f1Null = fileA == null;
         boolean f2Null = fileB == null;
         if (f1Null && f2Null) {
            return 0;
         } else if (f1Null) {
            return 1;
         } else if (f2Null) {
            return -1;
         } else {
            // The listing pages build an entry as (length, lastModified, ...): the length is its id.
            long size1 = fileA.getId();
            long size2 = fileB.getId();
            if (size1 > size2) {
               return 1;
            } else if (fileA.getId() < fileB.getId()) {
               return -1;
            } else {
               int result = resolveDocDateCollator(collatorDelegate).compare(INSTANCE.toLowerCaseLocale(fileA.getName()), INSTANCE.toLowerCaseLocale(fileB.getName()));
               return ascending ? -result : result;
            }
         }
      }
   }

   /**
    * getAudioSort reads this key back with default 2.
    */
   public static final void setAudioSort(int sortType) {
      PrefStore.putInt2("sort_audio", sortType);
   }

   /**
    * Orders media items by getLastModified(), oldest first before reversal, so sortSub 4 gives
    * newest first.
    */
   private final void sortDocsByDate(List<? extends MediaItem> list, boolean ascending) {
      if (list != null) {
         Lazy<SortHelper.NaturalComparator> collatorDelegate = LazyKt.lazy(() -> createAudioDateCollator());
         Comparator<MediaItem> comparator = (first, second) -> compareDocsByDate(ascending, collatorDelegate, first, second);
         Object order = ascending ? Collections.reverseOrder(comparator) : comparator;
         Collections.sort(list, (Comparator)order);
      }
   }

   /**
    * getAudioSubSort maps an unset -1 to 4.
    */
   public static final void setAudioSubSort(int sortType) {
      INSTANCE.saveSortSub("sort_audio_sub", sortType);
   }

   private static final SortHelper.NaturalComparator createAudioDateCollator() {
      return new SortHelper.NaturalComparator();
   }

   private static final SortHelper.NaturalComparator resolveAudioDateCollator(Lazy<SortHelper.NaturalComparator> collatorDelegate) {
      return collatorDelegate.getValue();
   }

   /**
    * Null items sort last. Equal modification times fall back to lower-cased getName(), which must
    * be non-null then.
    */
   private static final int compareDocsByDate(boolean ascending, Lazy collatorDelegate, MediaItem fileA, MediaItem fileB) {
      if (fileA == fileB) {
         return 0;
      } else {
         boolean f1 = (fileA == null);
         boolean f2 = (fileB == null);
         if (f1 && f2) {
            return 0;
         } else if (f1) {
            return 1;
         } else if (f2) {
            return -1;
         } else {
            long modified1 = fileA.getLastModified();
            long modified2 = fileB.getLastModified();
            if (modified1 > modified2) {
               return 1;
            } else if (fileA.getLastModified() < fileB.getLastModified()) {
               return -1;
            } else {
               int result = resolveAudioDateCollator(collatorDelegate).compare(INSTANCE.toLowerCaseLocale(fileA.getName()), INSTANCE.toLowerCaseLocale(fileB.getName()));
               return ascending ? -result : result;
            }
         }
      }
   }

   /**
    * getDocSort reads this key back with default -1.
    */
   public static final void setDocSort(int sortType) {
      PrefStore.putInt2("sort_doc", sortType);
   }

   /**
    * Type 6 for media items. sortSub 4 passes ascending false, which keeps extensions A to Z.
    */
   private final void sortDocsByType(List<? extends MediaItem> list, boolean ascending) {
      if (list != null) {
         SortHelper.NaturalComparator collator = new SortHelper.NaturalComparator();
         Comparator<MediaItem> comparator = (first, second) -> compareDocsByExtension(collator, ascending, first, second);
         Object order = ascending ? Collections.reverseOrder(comparator) : comparator;
         Collections.sort(list, (Comparator)order);
      }
   }

   public static final void setDocSubSort(int sortType) {
      INSTANCE.saveSortSub("sort_doc_sub", sortType);
   }

   /**
    * An item counts as null when it or its name is null. Extensions compare first, and names break
    * ties with a sign that offsets the outer reverseOrder.
    */
   private static final int compareDocsByExtension(SortHelper.NaturalComparator collator, boolean ascending, MediaItem f1, MediaItem f2) {
      if (f1 == f2) {
         return 0;
      } else {
         String extension = f1 != null && f1.getName() != null ? INSTANCE.getFileExtension2(f1.getName()) : null;
         boolean fname1Null = extension == null;
         extension = f2 != null && f2.getName() != null ? INSTANCE.getFileExtension2(f2.getName()) : null;
         boolean fname2Null = extension == null;
         if (fname1Null && fname2Null) {
            return 0;
         } else if (fname1Null) {
            return 1;
         } else if (fname2Null) {
            return -1;
         } else {
            int result = collator.compare(INSTANCE.getFileExtension2(f1.getName()), INSTANCE.getFileExtension2(f2.getName()));
            return result != 0 ? result : (!ascending ? collator.compare(f1.getName(), f2.getName()) : -collator.compare(f1.getName(), f2.getName()));
         }
      }
   }

   /**
    * Shared by sortFolders types 1 and 6. sortSub 4 keeps the names A to Z.
    */
   private final void sortFoldersByName(List<? extends FolderInfo> list, boolean ascending) {
      if (list != null) {
         SortHelper.NaturalComparator collator = new SortHelper.NaturalComparator();
         Comparator<FolderInfo> comparator = (first, second) -> compareFoldersByName(collator, first, second);
         Object order = ascending ? Collections.reverseOrder(comparator) : comparator;
         Collections.sort(list, (Comparator)order);
      }
   }

   /**
    * There is no identity shortcut here, but two nulls still give 0 through the both-null branch.
    * getName3() is the only key, with no further tie-break.
    */
   private static final int compareFoldersByName(SortHelper.NaturalComparator collator, FolderInfo f1, FolderInfo f2) {
      boolean f1Null = f1 == null || f1.getName3() == null;
      boolean f2Null = f2 == null || f2.getName3() == null;
      if (f1Null && f2Null) {
         return 0;
      } else if (f1Null) {
         return 1;
      } else if (f2Null) {
         return -1;
      } else {
         String name1 = f1.getName3();
         String name2 = f2.getName3();
         return collator.compare(name1, name2);
      }
   }

   /**
    * Orders folders by getSize() through compareByDate, smaller first before reversal. sortFolders
    * calls it for type 3.
    */
   private final void sortFoldersByDate(List<? extends FolderInfo> list, boolean ascending) {
      if (list != null) {
         Lazy<SortHelper.NaturalComparator> collatorDelegate = LazyKt.lazy(() -> createItemCollator());
         Comparator<FolderInfo> comparator = (first, second) -> compareByDate(ascending, collatorDelegate, first, second);
         Object order = ascending ? Collections.reverseOrder(comparator) : comparator;
         Collections.sort(list, (Comparator)order);
      }
   }

   /**
    * Instance method, unlike most setters here, so callers go through INSTANCE. It writes
    * "sort_file_sub".
    */
   public final void setFileSubSort(int sortType) {
      INSTANCE.saveSortSub("sort_file_sub", sortType);
   }

   /**
    * Paired with getLanFileSort, which defaults to -1.
    */
   public final void setLanFileSort(int sortType) {
      PrefStore.putInt2("sort_lan_file", sortType);
   }

   public final void setLanFileSubSort(int sortType) {
      INSTANCE.saveSortSub("sort_lan_file_sub", sortType);
   }

   /**
    * The key carries no "sort_" prefix; getSafeFileSort reads the same "safe_file" key.
    */
   public static final void setSafeFileSort(int sortType) {
      PrefStore.putInt2("safe_file", sortType);
   }

   public static final void setSafeFileSubSort(int sortType) {
      INSTANCE.saveSortSub("safe_file_sub", sortType);
   }

   /**
    * The key is per type: type "a" reads "sort_cloud_file_a". When that is unset it falls back to
    * the shared "sort_cloud_file" value, then to -1.
    */
   public final int getCloudFileSort(String type) {
      return PrefStore.getInt2("sort_cloud_file_" + type, this.getCloudSortDefault());
   }

   /**
    * The per-type key comes first. An unset -1 falls back to the shared sub-sort key, which may
    * itself give -1.
    */
   public final int getCloudFileSubSort(String type) {
      int sub = this.getSortSub("sort_cloud_file_sub_" + type);
      return sub == -1 ? this.getCloudSubSortDefault() : sub;
   }

   /**
    * Default -1 when unset.
    */
   public final int getFileDownloadSort() {
      return PrefStore.getInt2("sort_file_download", -1);
   }

   public final int getFileDownloadSubSort() {
      return this.getSortSub("sort_file_download_sub");
   }

   /**
    * Default -1. setFileSort writes the same key.
    */
   public final int getFileSort() {
      return PrefStore.getInt2("sort_file", -1);
   }

   public final int getLanFileSort() {
      return PrefStore.getInt2("sort_lan_file", -1);
   }

   public final int getLanFileSubSort() {
      return this.getSortSub("sort_lan_file_sub");
   }

   /**
    * Reads "safe_file" with default -1.
    */
   public static final int getSafeFileSort() {
      return PrefStore.getInt2("safe_file", -1);
   }

   public static final int getSafeFileSubSort() {
      return INSTANCE.getSortSub("safe_file_sub");
   }

   /**
    * Writes only the per-type key and leaves the shared fallback untouched.
    */
   public final void setCloudFileSort(int sortType, String type) {
      PrefStore.putInt2("sort_cloud_file_" + type, sortType);
   }

   public final void setCloudFileSubSort(int sortType, String type) {
      INSTANCE.saveSortSub("sort_cloud_file_sub_" + type, sortType);
   }

   public final void setFileDownloadSort(int sortType) {
      PrefStore.putInt2("sort_file_download", sortType);
   }

   public final void setFileDownloadSubSort(int sortType) {
      INSTANCE.saveSortSub("sort_file_download_sub", sortType);
   }

   public final void setFileSort(int sortType) {
      PrefStore.putInt2("sort_file", sortType);
   }

   // Natural-order string comparison: runs of digits are compared by numeric value,
   // everything else falls back to a locale collator.
   public static final class NaturalComparator {
      /**
       * Primary-strength collator for the application locale. Each NaturalComparator builds its
       * own, and so does each sort.
       */
      private final Collator collator;

      public NaturalComparator() {
         Collator instance = Collator.getInstance(MyApplication.helper.getInstance().getLocale());
         // Strength 0 is Collator.PRIMARY, so differences in case or accents compare equal: "File"
         // and "file" give 0.
         instance.setStrength(0);
         this.collator = instance;
      }

      private final int compareCollated(String s1, String s2) {
         // Clamps the collator result to -1, 0 or 1.
         return this.toSign(this.collator.compare(s1, s2));
      }

      private final int toSign(int value) {
         return value > 0 ? 1 : (value < 0 ? -1 : 0);
      }

      /**
       * Walks both strings in step while no difference is recorded and both have characters left.
       * Both arguments must be non-null.
       */
      public final int compare(String str1, String str2) {
         int length1 = str1.length();
         int length2 = str2.length();
         int result = 0;
         int index2 = 0;

         for (int index1 = 0; result == 0 && index1 < length1 && index2 < length2; index1++, index2++) {
            char char1 = str1.charAt(index1);
            char char2 = str2.charAt(index2);
            boolean digit1 = Character.isDigit(char1);
            boolean digit2 = Character.isDigit(char2);
            // Both sides start a digit run, so the runs are compared as numbers instead of as
            // characters.
            if (digit1 && digit2) {
               int end1;
               for (end1 = index1 + 1; end1 < length1 && Character.isDigit(str1.charAt(end1)); end1++) {
               }
               // The run length counts leading zeros, and it is kept for the final tie-break after
               // the zeros are skipped.
               int runLength1 = end1 - index1;
               // skip leading zeros
               while (index1 < end1 && str1.charAt(index1) == '0') {
                  ++index1;
               }

               int end2;
               for (end2 = index2 + 1; end2 < length2 && Character.isDigit(str2.charAt(end2)); end2++) {
               }
               int runLength2 = end2 - index2;
               while (index2 < end2 && str2.charAt(index2) == '0') {
                  ++index2;
               }

               // a longer number without leading zeros is the larger one
               int lengthDiff = end1 - index1 - (end2 - index2);
               if (lengthDiff != 0) {
                  return this.toSign(lengthDiff);
               }

               // Runs of equal significant length are compared digit by digit. Example: "12"
               // against "19" stops at '2' - '9' and returns -1.
               while (index1 < end1 && index2 < end2) {
                  int next1 = index1 + 1;
                  int next2 = index2 + 1;
                  int charDiff = str1.charAt(index1) - str2.charAt(index2);
                  if (charDiff != 0) {
                     return this.toSign(charDiff);
                  }

                  index1 = next1;
                  index2 = next2;
               }

               // The indexes point at the last digit of each run because the for-loop update steps
               // them past it.
               index1 = end1 - 1;
               index2 = end2 - 1;
               // equal numbers: the one with more leading zeros sorts later
               result = runLength2 - runLength1;
            } else if (digit1 || digit2) {
               // One side is a digit and the other is not, so the collator decides on the two
               // remainders from this position.
               String rest1 = str1.substring(index1);
               String rest2 = str2.substring(index2);
               return this.compareCollated(rest1, rest2);
            } else if (char1 != char2) {
               // Different non-digit characters also hand the remainders to the collator. "File1"
               // against "file2" therefore gives -1 from the digits, while "File" against "file"
               // gives 0.
               String rest1 = str1.substring(index1);
               String rest2 = str2.substring(index2);
               return this.compareCollated(rest1, rest2);
            }
         }

         // When no difference was found, the shorter string comes first: "abc" against "abcd"
         // returns -1.
         return result == 0 ? this.toSign(length1 - length2) : this.toSign(result);
      }
   }
}
