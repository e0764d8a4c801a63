/*
 * Buffers analytics events in append-only cache files and uploads them to a configurable server.
 * Callers queue events from any thread, and each one is posted to a background handler thread.
 * That thread serializes the event into the current file and opens a new file when the size limit
 * is passed. A flush closes the current file and uploads every pending file on a single-worker
 * executor. The results return to the handler thread as messages 3, 4 and 5, which delete sent
 * files, notify listeners, repost deferred flushes and clear the sending flag. The sending flag,
 * the current-file fields and pendingMessages are meant to be touched only on the handler thread.
 */
package com.garrorel.android.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.garrorel.android.internal.Event.EventType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event queue and persistent store.
 * Handles asynchronous queueing, file storage and deletion, and transmission loop.
 */
public final class EventStore implements Handler.Callback {

   /**
    * Receives the file id, which is the file name without ".dat", once the server has accepted
    * that file and just before it is deleted; called on the handler thread.
    */
   interface FileSentListener {
      void onFileSent(String fileId);
   }

   private final Context context;
   private final SharedPreferences preferences;
   private final ExecutorService executor;
   private final Handler handler;
   /**
    * Held weakly, so registering here does not keep a listener alive; the set is guarded by its
    * own monitor because addListener runs on caller threads while notification runs on the handler
    * thread.
    */
   private final Set<FileSentListener> listeners = Collections.newSetFromMap(new WeakHashMap<FileSentListener, Boolean>());
   private final File baseDir, eventsDir;
   /**
    * Resolved lazily by getAnalyticsDir and cached once the directory is known to exist.
    */
   private File analyticsDir = null;
   /**
    * Flush requests that arrive while an upload is running; handleMessage replays them when code 5
    * ends that upload.
    */
   private List<Message> pendingMessages;
   private String serverUrl;
   /**
    * maxSendFrequency is the minimum gap in milliseconds between successful uploads, and
    * lastSendTime is the time of the last upload that sent at least one file.
    */
   private long maxFileSize, lastSendTime, maxSendFrequency;
   private int maxPendingFiles;
   /**
    * Once storageFailed is set, queueEvent drops every later event for the life of this instance;
    * urgentPending lets the next upload skip the frequency limit.
    */
   private boolean sending, urgentPending, storageFailed;

   private FileOutputStream fileStream;
   private FileChannel fileChannel;
   private File currentFile;
   private String currentFileId;
   private int eventsInCurrentFile;
   /**
    * True once the current file has been moved into the analytics directory by a Feedback event.
    */
   private boolean currentFileProtected;
   /**
    * Shared by all instances; its value mod 16 becomes the last hex digit of a file name, so up to
    * 16 files opened in the same millisecond still get distinct names.
    */
   private static int fileSequence;
   /**
    * Milliseconds; the default of 10000 is 10 seconds.
    */
   private long sessionExpiration = 10000L;

   EventStore(Context context, File cacheDir, File baseDir, SharedPreferences preferences) {
      this.context = context;
      this.preferences = preferences;
      // No core threads and at most one worker, so uploads never overlap and an idle worker ends
      // after 10 ms.
      executor = new ThreadPoolExecutor(0, 1, 10, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
      this.baseDir = baseDir;

      // Writes to the current file and to the sending flag happen on this thread through
      // handleMessage.
      final HandlerThread thread = new HandlerThread("GarroRel", Process.THREAD_PRIORITY_BACKGROUND);
      thread.start();
      handler = new Handler(thread.getLooper(), this);

      final File eventsDir = new File(cacheDir, "events");
      // The result of mkdirs is not checked here; the isDirectory test below decides whether
      // storage works.
      if (!eventsDir.exists()) eventsDir.mkdirs();

      if (eventsDir.isDirectory()) {
         this.eventsDir = eventsDir;
      } else {
         // A null eventsDir makes queueEvent return at once, so no events are stored for this
         // instance.
         this.eventsDir = null;
         Log.w("GarroRel", "Failed to create cache directory, cannot store events.");
      }

      // Values missing from preferences fall back to the same defaults that applyConfig treats as
      // "not stored".
      serverUrl = preferences.getString("event.server", "https://ac.garrorel.com/ac");
      maxFileSize = preferences.getLong("event.max_file_size", 10240L);
      maxPendingFiles = preferences.getInt("event.max_pending_files", 20);
      maxSendFrequency = preferences.getLong("event.max_send_frequency", 0L);
      sessionExpiration = preferences.getLong("event.session_expiration", 10000L);
   }

   long getSessionExpiration() {
      return sessionExpiration;
   }

   void addListener(FileSentListener listener) {
      synchronized (listeners) { listeners.add(listener); }
   }

   /**
    * Returns null only when neither directory could be listed; otherwise it returns names sorted
    * ascending, which is oldest first because names begin with a fixed-width hex timestamp.
    */
   private ArrayList<File> listEventFiles(boolean includeAnalytics) {
      final FilenameFilter filter = new FilenameFilter() {
         @Override
         public boolean accept(File dir, String filename) { return filename.endsWith(".dat"); }
      };

      final File analyticsDir;
      final File[] analyticsFiles;
      // With includeAnalytics false, protected Feedback files are excluded, so the pruning in
      // ensureStorageSpace never deletes them.
      if (includeAnalytics && (analyticsDir = getAnalyticsDir(false)) != null) {
         analyticsFiles = analyticsDir.listFiles(filter);
      } else {
         analyticsFiles = null;
      }
      final File[] eventFiles = eventsDir != null ? eventsDir.listFiles(filter) : null;

      ArrayList<File> result = null;
      if (eventFiles != null || analyticsFiles != null) {
         result = new ArrayList<>();
         if (eventFiles != null) Collections.addAll(result, eventFiles);
         if (analyticsFiles != null) Collections.addAll(result, analyticsFiles);
         Collections.sort(result);
         Collections.sort(result, new Comparator<Object>() {
            @Override
            public int compare(Object lhs, Object rhs) { return compareByName((File) lhs, (File) rhs); }

            public int compareByName(File lhs, File rhs) {
               return lhs.getName().compareTo(rhs.getName());
            }
         });
      }
      return result;
   }

   /**
    * Ensures limits on storage usage are maintained.
    */
   private boolean ensureStorageSpace() {
      // During an upload the current file stays open and pruning is skipped, so files being sent
      // are not deleted underneath the executor.
      if (sending) return true;
      // Always ends the current file, so the next write opens a fresh one; writeEvent relies on
      // this to roll over files larger than maxFileSize.
      closeCurrentFile();

      final ArrayList<File> files = listEventFiles(false);
      if (files == null) return true;

      final int fileCount = files.size();
      if (fileCount >= maxPendingFiles) {
         // Deletes enough of the oldest files to leave one slot free, for example 22 files with a
         // limit of 20 deletes 3 and leaves 19. A file that cannot be deleted is skipped and the
         // next oldest is tried.
         int deleteCount = fileCount - maxPendingFiles + 1;
         for (int i = 0; i < fileCount; ++i) {
            if (files.get(i).delete()) {
               if (--deleteCount <= 0) break;
            }
         }

         // If the required number of deletions could not be made, storage is marked failed and the
         // new file is not opened.
         if (deleteCount > 0) {
            Log.w("GarroRel", "Failed to remove expired files, cannot store new events");
            storageFailed = true;
            return false;
         }
      }

      return true;
   }

   /**
    * Returns null when the public static field does not exist or cannot be read, so the caller's
    * key is simply left out.
    */
   private static Object getStaticField(Class<?> cls, String name) {
      try {
         final Field field = cls.getField(name);
         return field != null ? field.get(null) : null;
      } catch (Exception ignored) {
         return null;
      }
   }

   private static void putIfPresent(HashMap<String, Object> data, String key, Object value) {
      if (value == null) return;
      // Nulls and empty strings are never stored, so absent values produce no key at all.
      if (value instanceof String && ((String) value).length() == 0) return;
      data.put(key, value);
   }

   private static void putBuildValue(HashMap<String, Object> data, String name, Object value) {
      // Android reports unavailable build properties as "unknown", and those are left out; stored
      // keys get the "Build." prefix.
      if (!"unknown".equals(value)) putIfPresent(data, "Build." + name, value);
   }

   private static void putBuildField(HashMap<String, Object> data, String name) {
      putBuildValue(data, name, getStaticField(Build.class, name));
   }

   /**
    * Builds the device and app description that openChannel writes as the first record of every
    * new file.
    */
   private static Event createEnvironmentEvent(Context context) {
      final HashMap<String, Object> data = new HashMap<>();
      putIfPresent(data, "AppVersion", SdkState.getAppVersion(context));
      putIfPresent(data, "AppVersionCode", SdkState.getVersionCode(context));
      putIfPresent(data, "AppIdentifier", SdkState.getPackageName(context));
      putIfPresent(data, "OS", "Android");
      putIfPresent(data, "OSVersion", Build.VERSION.RELEASE);
      putIfPresent(data, "OSVersionBuild", Build.VERSION.INCREMENTAL);
      putIfPresent(data, "Lang", SdkState.getLocale(context));
      putIfPresent(data, "Locale", SdkState.getDefaultLocale().getCountry());
      putIfPresent(data, "LocaleId", SdkState.getDefaultLocale().toString());
      putIfPresent(data, "TZ", TimeZone.getDefault().getID());
      putIfPresent(data, "InstallerPackageName", SdkState.getInstallerPackage(context));
      // The OptOut key is present only when true, and is never written as false.
      if (SdkState.isOptedOut(context)) putIfPresent(data, "OptOut", Boolean.TRUE);

      putBuildValue(data, "ID", Build.ID);
      putBuildValue(data, "DISPLAY", Build.DISPLAY);
      putBuildValue(data, "PRODUCT", Build.PRODUCT);
      putBuildValue(data, "DEVICE", Build.DEVICE);
      putBuildValue(data, "BOARD", Build.BOARD);
      // Fetched by name through reflection rather than as direct constants, so a field absent from
      // Build gives no key instead of failing.
      putBuildField(data, "CPU_ABI");
      putBuildField(data, "CPU_ABI2");
      putBuildField(data, "MANUFACTURER");
      putBuildValue(data, "BRAND", Build.BRAND);
      putBuildValue(data, "MODEL", Build.MODEL);
      putBuildField(data, "BOOTLOADER");
      putBuildField(data, "HARDWARE");
      putBuildValue(data, "TYPE", Build.TYPE);
      putBuildValue(data, "TAGS", Build.TAGS);
      putBuildValue(data, "FINGERPRINT", Build.FINGERPRINT);
      putBuildValue(data, "VERSION.SDK", Build.VERSION.SDK);
      return new Event(Event.EventType.Environment, null, data);
   }

   private void closeCurrentFile() {
      // Each close is attempted separately and errors are ignored, so the method also works when
      // no file is open and the fields are null.
      try { fileChannel.close(); } catch (Exception ignored) {}
      try { fileStream.close(); } catch (Exception ignored) {}
      // A file that holds only the environment record written by openChannel (count 1), or nothing
      // at all, is deleted instead of being left for upload.
      if (eventsInCurrentFile <= 1) {
         try { currentFile.delete(); } catch (Exception ignored) {}
      }
      eventsInCurrentFile = 0;
      currentFileProtected = false;
      fileStream = null;
      fileChannel = null;
      currentFile = null;
   }

   /**
    * Returns the open channel, or opens a new file that begins with an environment record; it
    * returns null only when ensureStorageSpace refuses.
    */
   private FileChannel openChannel() throws IOException {

      if (fileChannel != null) {
         return fileChannel;
      } else if (!ensureStorageSpace()) {
         return null;
      }

      eventsInCurrentFile = 0;
      // The name is 12 hex digits from the low 48 bits of the clock plus one sequence digit. For
      // example, millis 0x18C2A3B4C5D with fileSequence 17 gives "018C2A3B4C5D1".
      final String dateString = String.format("%012X%X", System.currentTimeMillis() & 0xffffffffffffL, (fileSequence++) % 16);
      final String fileName = String.format("%s.dat", dateString);
      currentFileId = dateString;
      currentFile = new File(eventsDir, fileName);
      fileStream = new FileOutputStream(currentFile);
      fileChannel = fileStream.getChannel();
      currentFileProtected = false;

      // These header records pass a null listener, so they give no completion callback, though
      // they do count toward eventsInCurrentFile.
      writeEvent(fileChannel, createEnvironmentEvent(context), null);

      final Location location = SdkState.getLastKnownLocation(context);
      if (location != null) {
         writeEvent(fileChannel, new Event(Event.EventType.UserData, null, Collections.singletonMap("location", (Object)location)), null);
      }

      return fileChannel;
   }

   /**
    * Maps a value to its wire type: 1 string, 2 finite number, 3 boolean, 4 location. Null, NaN,
    * infinite and unsupported classes give 0, which writeValue skips.
    */
   private static byte valueTypeCode(Object value) {
      byte type = 0;
      if (value != null) {
         if (value instanceof Boolean) {
            type = 3;
         } else if (value instanceof Number) {
            final double d = ((Number)value).doubleValue();
            if (!Double.isInfinite(d) && !Double.isNaN(d))
               type = 2;
         } else if (value instanceof Location) {
            type = 4;
         } else if (value instanceof String) {
            type = 1;
         } else {
            Log.d("GarroRel", "Class " + value.getClass().getName() + " is not supported as a data value");
         }
      }

      return type;
   }

   private static String formatValue(byte type, Object value) {
      String result = null;
      switch (type) {
         case 1:
            result = value.toString();
            break;
         case 2:
            if (value instanceof Double || value instanceof Float) {
               // Float and double values use 17 significant digits in the root locale, so the
               // decimal separator is always a dot; for example 1.5 becomes "1.5000000000000000".
               // Integer types use plain toString.
               result = String.format(Locale.ROOT, "%.17g", ((Number)value).doubleValue());
            } else {
               result = value.toString();
            }
            break;
         case 3:
            result = ((Boolean)value) ? "1" : "0";
            break;
         case 4:
            final Location location = (Location)value;
            // Written as "latitude,longitude,accuracy", each with the same 17-digit format.
            result = String.format(Locale.ROOT, "%.17g,%.17g,%.17g", location.getLatitude(), location.getLongitude(), location.getAccuracy());
            break;
      }

      return result;
   }

   private static void writeField(LittleEndianOutputStream out, byte type, String name, String value) throws IOException {
      // A null value writes nothing at all, not even the type byte, so optional header fields
      // simply drop out.
      if (value != null) {
         out.write(type);
         out.writeString(name);
         out.writeString(value);
      }
   }

   private static void writeValue(LittleEndianOutputStream out, String name, Object value) throws IOException {
      byte fieldType = valueTypeCode(value);
      if (fieldType != 0) {
         final String v = formatValue(fieldType, value);
         if (v != null) writeField(out, fieldType, name, v);
      }
   }

   /**
    * Record layout: a 4-byte little-endian length, a type code byte, an 8-byte timestamp, then
    * fields that are each a type byte, a name string and a value string. Header fields use codes
    * 100 and above with an empty name. Returns null if writing fails.
    */
   private static ByteBuffer serializeEvent(Context context, Event event) {
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream(256);
      final Map<String, Object> data;

      try {
         final LittleEndianOutputStream out = new LittleEndianOutputStream(bytes);

         final Event.EventType type = event.type;
         // Placeholder for the length, which is filled in after all fields are known.
         out.writeInt(0);
         out.write(type.getCode());
         out.writeLong(event.timestamp);

         if (event.name != null) writeField(out, (byte)100, "", event.name);

         if (type == Event.EventType.Startup ||
             type == Event.EventType.Shutdown ||
             type == Event.EventType.Environment) {
            writeField(out, (byte)101, "", SdkState.getInstanceId(context));
         }

         if (event instanceof AbstractEvent) {
            writeField(out, (byte)102, "", ((AbstractEvent)event).uniqueId);
         }

         if (type == Event.EventType.Environment) {
            writeField(out, (byte)107, "", SdkState.getSessionId(context));
            // The session length is converted from milliseconds to seconds, so 2500 ms is written
            // as "2.5000000000000000".
            writeField(out, (byte)108, "", formatValue((byte)2, SdkState.getSessionLength(context) / 1000.0));
            final String deviceId = SdkState.getAdvertisingId(context);
            if (deviceId != null) writeField(out, (byte)103, "", deviceId);
            if (SdkState.isAdTrackingLimited(context)) writeField(out, (byte)104, "", "1");
         }

         if ((data = event.params) != null) {
            for (Map.Entry<String, Object> entry : data.entrySet()) {
               // For Startup and Shutdown, the session_id and session_length params are written as
               // header fields 107 and 108 instead of as named data values.
               if (type == Event.EventType.Startup || type == Event.EventType.Shutdown) {
                  if ("session_id".equals(entry.getKey())) {
                     writeField(out, (byte)107, "", formatValue((byte)1, entry.getValue()));
                     continue;
                  } else if ("session_length".equals(entry.getKey())) {
                     writeField(out, (byte)108, "", formatValue((byte)2, entry.getValue()));
                     continue;
                  }
               }
               writeValue(out, entry.getKey(), entry.getValue());
            }
         }

         out.close();
      } catch (IOException e) {
         Log.d("GarroRel", "Error serializing event", e);
         return null;
      }

      final byte[] byteArray = bytes.toByteArray();
      // The length excludes its own 4 bytes; for a 40-byte record it is 36, stored as 0x24, 0, 0,
      // 0.
      final int length = byteArray.length - 4;
      byteArray[0] = (byte) ((length >> 0) & 0xff);
      byteArray[1] = (byte) ((length >> 8) & 0xff);
      byteArray[2] = (byte) ((length >> 16) & 0xff);
      byteArray[3] = (byte) ((length >> 24) & 0xff);
      return ByteBuffer.wrap(byteArray);
   }

   /**
    * A failing listener is logged and swallowed so it cannot break the write path.
    */
   private static void notifyComplete(CompletionListener listener, String fileId) {
      if (listener != null) {
         try {
            listener.onComplete(fileId);
         } catch (Exception e) {
            Log.w("GarroRel", "Error reporting event complete", e);
         }
      }
   }

   /**
    * With create false, an existing directory is used but none is made, so the result may be null.
    */
   private File getAnalyticsDir(boolean create) {
      if (analyticsDir == null) {
         final File result = new File(baseDir, "analytics");
         // With create true, the directory is made if missing; the cached value is set only once
         // the directory exists.
         if ((create && result.mkdirs()) || result.isDirectory()) analyticsDir = result;
      }

      return analyticsDir;
   }

   /**
    * Moves the current file into the analytics directory, which ensureStorageSpace never prunes.
    * currentFile is updated so that later closing and deletion use the new path; if the rename
    * fails, the file stays unprotected and the next Feedback event tries again.
    */
   private void protectCurrentFile() {
      if (!currentFileProtected) {
         final File analyticsDir = getAnalyticsDir(true);
         if (analyticsDir != null) {
            final String fileName = currentFile.getName();
            final File newFile = new File(analyticsDir, fileName);
            if (currentFile.renameTo(newFile)) {
               currentFileProtected = true;
               currentFile = newFile;
            } else {
               Log.d("GarroRel", "Error protecting file " + fileName);
            }
         }
      }
   }

   private void writeEvent(FileChannel channel, Event event, CompletionListener listener) throws IOException {
      try {
         // Startup and Shutdown let the next upload ignore maxSendFrequency.
         if (event.type == EventType.Startup || event.type == EventType.Shutdown) {
            urgentPending = true;
         }

         final ByteBuffer data = serializeEvent(context, event);
         if (data != null) {
            channel.write(data);
            ++eventsInCurrentFile;
            // Each record is forced to storage before the listener hears success, so a reported
            // file id refers to data already on disk.
            channel.force(false);
         }
      } catch (Throwable ex) {
         // The listener is told of the failure with a null id before the error propagates to
         // writeEventNow.
         notifyComplete(listener, null);
         throw ex;
      }
      notifyComplete(listener, currentFileId);

      switch (event.type) {
         case Feedback:
            protectCurrentFile();
            break;
      }

      // Once the file passes maxFileSize it is closed, so the next event starts a new file. During
      // an upload ensureStorageSpace does nothing, so the file keeps growing until the upload
      // ends.
      if (channel.size() > maxFileSize) ensureStorageSpace();
   }

   /**
    * Any failure to open or write closes the current file and sets storageFailed, which stops all
    * later queueing.
    */
   private void writeEventNow(Event event, CompletionListener listener) {
      final FileChannel channel;
      try {
         channel = openChannel();
      } catch (Exception e) {
         notifyComplete(listener, null);
         closeCurrentFile();
         storageFailed = true;
         Log.e("GarroRel", "Error writing event", e);
         return;
      }

      try {
         if (channel == null) {
            Log.e("GarroRel", "Error getting current channel, cannot write event");
            notifyComplete(listener, null);
         } else {
            writeEvent(channel, event, listener);
         }
      } catch (Exception e) {
         closeCurrentFile();
         storageFailed = true;
         Log.e("GarroRel", "Error writing event", e);
      }
   }

   public void trackCustomEvent(String name, Map<String, Object> data) {
      queueEvent(new Event(EventType.Custom, name, data), null);
   }

   public void sendCommand(String command, Map<String, Object> data) {
      queueEvent(new Event(EventType.Command, command, data), null);
   }

   public void sendEvent(Event event) {
      queueEvent(event, null);
   }

   /**
    * Queue an event for transmission.
    * @param event The event to be queued.
    * @param listener A listener to be notified when the event is (or fails to be) committed to disk.
    *                 For queued events the callback is performed on an internal thread.
    */
   public void queueEvent(Event event, CompletionListener listener) {
      // Events are dropped silently here, and the listener is not called.
      if (storageFailed || eventsDir == null) return;

      boolean enqueue = !SdkState.isOptedOut(context);

      // These types are queued even when the user has opted out; every other type follows the
      // opt-out setting.
      switch (event.type) {
         case AdClose:
         case RegisterPush:
         case OpenedPush:
         case AdStatus:
         case AdImpression:
         case AdClick:
         case Feedback:
         case Command:
            enqueue = true;
            break;
      }

      if (enqueue) {
         final Message m = Message.obtain(handler, 1, event);
         // The event travels in the message's data bundle because obj is replaced by the listener
         // on the next line; handleMessage reads both from there.
         m.getData().putParcelable("event", event);
         m.obj = listener;
         m.sendToTarget();
      } else {
         // The listener gets a null id on the caller's thread when an opted-out event is dropped.
         notifyComplete(listener, null);
      }
   }

   /**
    * The start event is queued immediately, and the returned object produces the follow-up event
    * for stopTimedEvent.
    */
   public CustomStartEvent startTimedEvent(String name, Map<String, Object> data) {
      final CustomStartEvent event = new CustomStartEvent(name, data);
      sendEvent(event);
      return event;
   }

   public void stopTimedEvent(CustomStartEvent event, Map<String, Object> data) {
      sendEvent(event.createEvent(data));
   }

   /**
    * Applies configuration changes to local settings and sets them persistently.
    */
   void applyConfig(JSONObject config) throws JSONException {
      // Each setting is kept in memory; in preferences, a value equal to the default or missing
      // from config is removed, so the default applies again when the store is next built.
      final SharedPreferences.Editor edit = preferences.edit();

      if (config.has("server")) {
         serverUrl = config.getString("server");
         if (serverUrl != null && !"https://ac.garrorel.com/ac".equals(serverUrl)) {
            edit.putString("event.server", serverUrl);
         } else {
            edit.remove("event.server");
         }
      } else {
         edit.remove("event.server");
      }

      if (config.has("max_file_size")) {
         maxFileSize = config.getLong("max_file_size");
         if (maxFileSize == 10240L) {
            edit.remove("event.max_file_size");
         } else {
            edit.putLong("event.max_file_size", maxFileSize);
         }
      } else {
         edit.remove("event.max_file_size");
      }

      if (config.has("max_pending_files")) {
         maxPendingFiles = config.getInt("max_pending_files");
         if (maxPendingFiles == 20) {
            edit.remove("event.max_pending_files");
         } else {
            edit.putInt("event.max_pending_files", maxPendingFiles);
         }
      } else {
         edit.remove("event.max_pending_files");
      }

      if (config.has("max_send_frequency")) {
         // The server sends seconds, stored as milliseconds: 2.5 becomes 2500.
         maxSendFrequency = (long) (config.getDouble("max_send_frequency") * 1000);
         if (maxSendFrequency == 0L) {
            edit.remove("event.max_send_frequency");
         } else {
            edit.putLong("event.max_send_frequency", maxSendFrequency);
         }
      } else {
         edit.remove("event.max_send_frequency");
      }

      // Unlike the other settings, a missing session_expiration leaves both the field and the
      // stored preference unchanged.
      if (config.has("session_expiration")) {
         sessionExpiration = (long) (config.getDouble("session_expiration") * 1000);
         if (sessionExpiration == 10000L) {
            edit.remove("event.session_expiration");
         } else {
            edit.putLong("event.session_expiration", sessionExpiration);
         }
      }

      edit.apply();
   }

   private ArrayList<File> sendFiles(ArrayList<File> files) {
      // Unless an urgent event is pending, nothing is sent while no more than maxSendFrequency ms
      // have passed since the last successful upload; with the default 0, only an upload in the
      // same millisecond is blocked.
      if (files == null || files.isEmpty() || (!urgentPending && System.currentTimeMillis() - lastSendTime <= maxSendFrequency)) return null;
      
      final ArrayList<File> sentFiles = new ArrayList<>();
      try {
         final URI uri = URI.create(serverUrl);
         for (File file : files) {
            final String fileId = file.getName().replaceFirst("\\.dat$", "");
            HashMap<String,String> headers = new HashMap<>();
            headers.put("Accept", "application/json");
            headers.put("X-GarroRel-FileID", fileId);
            // Each file is sent with its own PUT request, and its id goes in a header.
            final HttpHelper.HttpResponse response = HttpHelper.put(context, uri.toURL(), headers, file, "application/x-ap-analytic");
            final int statusCode = response.statusCode;

            final JSONObject json = JsonUtil.isJsonContentType(response.contentType) ? JsonUtil.parseObject(response.body) : null;

            if (statusCode >= 200 && statusCode < 300) {
               sentFiles.add(file);
               Log.d("GarroRel", "File " + fileId + " successfully sent");
            }

            if (json != null) {
               try {
                  final JSONObject config = json.optJSONObject("config");
                  // Any config in a JSON reply is applied whether or not the status was 2xx.
                  if (config != null) SdkState.handleServerResponse(context, config);
               } catch (Exception e) {
                  Log.e("GarroRel", "Error processing config", e);
               }
            }
         }
      } catch (Exception e) {
         // An exception stops the loop, but files already accepted are still returned so they can
         // be deleted.
         Log.e("GarroRel", "Error while sending files", e);
      }

      if (!sentFiles.isEmpty()) {
         // The throttle clock moves only when at least one file was accepted.
         lastSendTime = System.currentTimeMillis();
         return sentFiles;
      } else {
         return null;
      }
   }

   /**
    * Starts an upload unless one is running; in that case the request is stored and replayed when
    * code 5 arrives. pendingMessages is created even when pending is null, so one more upload
    * still follows.
    */
   private void processQueue(final List<Message> pending) {
      if (sending) {
         if (pendingMessages == null) pendingMessages = new ArrayList<>();
         if (pending != null) pendingMessages.addAll(pending);
      } else {
         sending = true;
         // Closing first makes the current file part of this upload, and a file holding only its
         // header record is deleted instead.
         closeCurrentFile();

         final ArrayList<File> files = listEventFiles(true);

         executor.execute(new Runnable() {
            @Override
            public void run() {
               ArrayList<File> sentFiles = sendFiles(files);

               // Send file-sent notifications on the handler thread
               if (sentFiles != null && !sentFiles.isEmpty()) {
                  // Codes 3, 4 and 5 are posted in this order and the handler processes them in
                  // order, so files are deleted and deferred messages reposted before sending is
                  // cleared.
                  Message.obtain(handler, 3, sentFiles).sendToTarget();
               }

               // Add pending events back to queue
               if (pending != null && !pending.isEmpty()) {
                  Message.obtain(handler, 4, pending).sendToTarget();
               }

               // Signal completion on the handler thread
               handler.sendEmptyMessage(5);
            }
         });
      }
   }

   public void scheduleFlush() {
      handler.sendEmptyMessage(2);
   }

   public void scheduleFlushDelayed(long delayMillis) {
      handler.sendEmptyMessageDelayed(2, delayMillis);
   }

   @Override
   public boolean handleMessage(Message msg) {
      if (msg.what == 1) {
         writeEventNow((Event) msg.getData().getParcelable("event"), (CompletionListener) msg.obj);
         return true;
      }

      if (msg.what == 2) {
         processQueue((List<Message>) msg.obj);
         return true;
      }

      if (msg.what == 3) {
         for (File f : (Collection<File>) msg.obj) {
            // The id has the same form used for the upload header and for completion callbacks.
            final String fileId = f.getName().replaceFirst("\\.dat$", "");

            // Notify interested listeners, under the lock that addListener takes
            synchronized (listeners) {
               for (FileSentListener l : listeners) {
                  try {
                     l.onFileSent(fileId);
                  } catch (Exception e) {
                     Log.w("GarroRel", "Error reporting file sent", e);
                  }
               }
            }

            // Remove the file
            f.delete();
         }

         return true;
      }

      if (msg.what == 4) {
         for (Message pending : (Collection<Message>) msg.obj) {
            try {
               pending.sendToTarget();
            } catch (Exception ignored) {}
         }

         return true;
      }

      if (msg.what == 5) {
         // Another run starts if flushes arrived during the upload; urgentPending is cleared only
         // when none did, so an urgent flag also carries into the follow-up upload.
         sending = false;
         if (pendingMessages != null) {
            final List<Message> pending = pendingMessages;
            pendingMessages = null;
            processQueue(pending);
         } else {
            urgentPending = false;
         }

         return true;
      }

      return false;
   }

   /**
    * Receives the id of the file the event was written to, or null when the event was dropped or
    * could not be written.
    */
   interface CompletionListener {
      void onComplete(String fileId);
   }
}
