/*
 * Fetches commands from a remote server for requested tags and tracks commands sent out until they
 * complete. Callers post messages to a Handler on the given looper, and handleMessage queues tag
 * listeners, coalesces them with a delayed flush message, and hands one batch at a time to
 * fetchCommands. The HTTP call runs on a single-thread executor, and postResults brings the parsed
 * commands back to the handler thread for dispatchCommands. Tag listeners, the available-tag cache
 * and the pendingRequests counter are changed on the handler thread. pendingCommands is guarded by
 * its own monitor, and the cached rating command by lock.
 */
package com.garrorel.android.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.DisplayMetrics;
import android.util.Log;

import com.garrorel.android.Command;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CommandManager implements SharedPreferences.OnSharedPreferenceChangeListener,
    Handler.Callback {
  /**
   * Message codes for handleMessage; the two COMPLETE_COMMAND codes are package-visible so
   * commands holding this manager's messenger can post completion messages.
   */
  private static final int FETCH_COMMANDS = 1;
  private static final int FETCH_COMMANDS_NULL_TAG = 2;
  private static final int FETCH_COMMANDS_PENDING = 3;
  private static final int FETCH_COMMANDS_PENDING_NULL_TAG = 4;
  private static final int INCREMENT_PENDING_REQUESTS = 5;
  private static final int DECREMENT_PENDING_REQUESTS = 6;
  static final int COMPLETE_COMMAND = 7;
  static final int COMPLETE_COMMAND_SKIP_LISTENER = 8;

  /**
   * Five minutes in milliseconds (5 * 60 * 1000 = 300000), how long the available_tags filter list
   * stays valid.
   */
  private static final int DEFAULT_TAG_CACHE_AGE = 5 * 60 * 1000;

  /**
   * Receives a fetched command for its tag, or null when no command was delivered to it for that
   * request.
   */
  public interface TagListener {
    void onCommands(String tag, Command<?> command);
  }

  /**
   * Called from completeCommand with the parsed button response and the analytics result map,
   * unless completion skips the listener.
   */
  public interface CompletionListener {
    void onComplete(Command<?> command, Command.Response response,
        HashMap<String, Object> result);
  }

  private final SharedPreferences prefs;
  private final Context context;
  /**
   * Server URL and the four durations below start from prefs (durations in milliseconds) and are
   * replaced by applyConfig.
   */
  private String serverUrl;
  private long maxRequestFrequency;
  private long maxTagRequestFrequency;
  private long coalesceDelay;
  private long tagCacheAge;
  private final ExecutorService executor;
  private final Handler handler;
  private final Messenger messenger;
  /**
   * Listeners waiting for the next fetch, keyed by tag; the null key stands for a startup request.
   * flushPending swaps in a new map, so each in-flight request owns the map it was given.
   */
  private HashMap<String,LinkedHashSet<TagListener>> tagListeners =
      new HashMap<String,LinkedHashSet<TagListener>>();
  private final HashMap<String,CompletionListener> completionListeners =
      new HashMap<String,CompletionListener>();
  /**
   * Commands handed out by sendCommand, keyed by pendingId, until completeCommand removes them.
   */
  private final HashMap<String,Command<?>> pendingCommands = new HashMap<String,Command<?>>();
  private final Object lock = new Object();
  /**
   * Parsed form of the "rating.command" preference; null means it must be parsed again on the next
   * load.
   */
  private Command<?> ratingCommand;
  private boolean configLoaded;
  /**
   * Compiled available_tags filters and the epoch-millisecond time they stop being used.
   */
  private ArrayList<Pattern> tagPatterns;
  private long tagPatternsExpiry;
  /**
   * Count of in-flight fetches plus sent commands not yet completed; while above zero,
   * queueTagRequest answers new requests with null at once.
   */
  private long pendingRequests;
  /**
   * Set by the flush-all message; turns the next fetch into a full request (fs=1) even with no
   * listeners.
   */
  private boolean allTagsPending;
  private long lastRequestTime;

  CommandManager(Context context, Looper looper, SharedPreferences prefs) {
    this.context = context;
    this.prefs = prefs;
    // At most one worker thread and an unbounded queue, so fetches run one at a time in submission
    // order; an idle worker ends after 10 ms.
    executor = new ThreadPoolExecutor(0, 1, 10L, TimeUnit.MILLISECONDS,
        new LinkedBlockingQueue<Runnable>());
    allTagsPending = false;
    // Passing this as the callback routes every message to handleMessage on the looper's thread.
    handler = new Handler(looper, this);
    messenger = new Messenger(handler);
    // Values written by applyConfig; a value equal to the default is removed there, so these
    // defaults apply again.
    serverUrl = prefs.getString("command.server",
        "https://cs.garrorel.com/cs");
    maxRequestFrequency = prefs.getLong("command.max_request_frequency", 0L);
    maxTagRequestFrequency = prefs.getLong("command.max_tag_request_frequency", 0L);
    coalesceDelay = prefs.getLong("command.coalesce_delay", 50L);
    tagCacheAge = prefs.getLong("command.tag_cache_age",
        DEFAULT_TAG_CACHE_AGE);

    // Any preference change, including the "rating.command" write made after a fetch, drops the
    // cached rating command so it is parsed again.
    prefs.registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    synchronized (lock) {
      ratingCommand = null;
    }
  }

  /**
   * Parses the stored rating command lazily and reports whether one is now cached. Each parse
   * builds a new command with a fresh random receipt handle and no messenger. If parsing fails,
   * the cache stays null and the next call tries again; a stored value that is not a String is
   * removed from prefs.
   */
  public boolean loadRatingCommand() {
    synchronized (lock) {
      if (ratingCommand == null) {
        try {
          String commandStr = prefs.getString("rating.command",
              null);
          if (commandStr == null) {
            return false;
          }

          JSONObject json = JsonUtil.parseObject(commandStr);
          if (json == null) {
            return false;
          }

          Command<?> command;
          try {
            String receiptHandle = UUID.randomUUID().toString();
            command = Command.valueOf(context, new CommandData(json, null,
                receiptHandle));
          } catch (Exception e) {
            Log.d("GarroRel", "Error processing received rating command", e);
            command = null;
          }
          ratingCommand = command;
        } catch (ClassCastException e) {
          // Invalid type
          prefs.edit().remove("rating.command").apply();
        }
      }
      return ratingCommand != null;
    }
  }

  /**
   * Hands out the cached rating command once and clears the cache. The preference is kept, so a
   * later call parses it again and returns a new command with a different receipt handle.
   */
  public Command<?> takeRatingCommand() {
    synchronized (lock) {
      Command<?> command;
      if (loadRatingCommand()) {
        command = ratingCommand;
        ratingCommand = null;
      } else {
        command = null;
      }
      return command;
    }
  }

  /**
   * Registers a command so it can report completion: the messenger lets it post COMPLETE_COMMAND
   * back here. The counter is raised by message because it is only changed on the handler thread.
   */
  public void sendCommand(Command<?> command, CompletionListener listener) {
    handler.obtainMessage(INCREMENT_PENDING_REQUESTS).sendToTarget();
    synchronized (pendingCommands) {
      command.messenger = messenger;
      pendingCommands.put(command.pendingId, command);
      completionListeners.put(command.pendingId, listener);
    }
  }

  /**
   * Each command goes to the first listener registered for its requestedTag (LinkedHashSet keeps
   * insertion order). Afterwards, every listener that got no command receives null for each tag it
   * waited on. For example, with L1 and L2 on tag "a" and one "a" command, L1 gets the command and
   * L2 gets null. Exceptions are caught only in the first loop.
   */
  private void dispatchCommands(HashMap<String,LinkedHashSet<TagListener>> listeners,
      ArrayList<Command<?>> commands) {
    HashSet<TagListener> commandNotified = new HashSet<TagListener>();
    if (commands != null) {
      for (Command<?> command : commands) {
        String tag = command.requestedTag;
        TagListener listener = listeners.get(tag).iterator().next();
        commandNotified.add(listener);
        try {
          listener.onCommands(tag, command);
        } catch (Throwable e) {
          Log.e("GarroRel", "Error processing command", e);
        }
      }
    }

    for (Map.Entry<String,LinkedHashSet<TagListener>> entry :
        listeners.entrySet()) {
      for (TagListener listener : entry.getValue()) {
        if (!commandNotified.contains(listener)) {
          listener.onCommands(entry.getKey(), null);
        }
      }
    }
  }

  /**
   * Turns a wildcard filter into a regex: '*' becomes ".*", '?' becomes '.', and the listed
   * metacharacters are escaped; anything else is copied. A backslash makes the next '*', '?' or
   * '\' literal. Before any other character it is dropped, so "\a" becomes "a". For example,
   * "home.*" becomes "home\..*", which matches "home.main". Pattern.compile can throw, and the
   * caller catches that.
   */
  private static Pattern tagToPattern(String filter) {
    int length = filter.length();
    StringBuilder re = new StringBuilder(length);
    char[] filterChars = filter.toCharArray();
    boolean stringEsc = false;
    for (int i = 0; i < length; i++) {
      char c = filterChars[i];

      switch (c) {
        case '\\':
          if (stringEsc) {
            stringEsc = false;
            re.append("\\\\");
          } else {
            stringEsc = true;
          }
          // continue skips the reset below; the flag was either just set for the next character or
          // already cleared.
          continue;
        case '(':
        case ')':
        case '|':
        case '{':
        case '}':
        case '+':
        case '^':
        case '$':
        case '.':
        case '@':
        case '%':
          re.append('\\');
          re.append(c);
          break;
        case '*':
          if (stringEsc) {
            re.append("\\*");
          } else {
            re.append(".*");
          }
          break;
        case '?':
          if (stringEsc) {
            re.append("\\?");
          } else {
            re.append('.');
          }
          break;
        default:
          re.append(c);
          break;
      }
      stringEsc = false;
    }

    return Pattern.compile(re.toString());
  }

  /**
   * Replaces the relative html_expire_period (seconds) with an absolute html_expire in epoch
   * milliseconds, fixed at receipt time, so the stored value stays correct later. For example,
   * 3600 becomes now + 3600000. The object passed in is changed and returned.
   */
  private static JSONObject convertHtmlExpire(JSONObject ratingCommandData)
      throws JSONException {
    if (ratingCommandData == null) {
      return null;
    }

    JSONObject ratingConfig = ratingCommandData.optJSONObject("config");
    if (ratingConfig != null) {
      double expirePeriod = ratingConfig.optDouble("html_expire_period");
      // optDouble gives NaN when the key is missing or not numeric, so the config is left
      // untouched then.
      if (!Double.isNaN(expirePeriod)) {
        ratingConfig.remove("html_expire_period");
        ratingConfig.put("html_expire", (long) (expirePeriod * 1000)
            + System.currentTimeMillis());
      }
    }

    return ratingCommandData;
  }

  /**
   * Copies each feedback setting to a "feedback."-prefixed preference; a null value removes it.
   * Checks run Long, then Integer, then any other Number stored as a float. Values of other types
   * are skipped.
   */
  private static void storeFeedbackConfig(JSONObject data, SharedPreferences.Editor editor) {
    for (Iterator<String> i = data.keys(); i.hasNext();) {
      String feedbackKey = i.next();
      Object feedbackValue = JsonUtil.getValue(data, feedbackKey);
      String prefKey = "feedback." + feedbackKey;
      if (feedbackValue == null) {
        editor.remove(prefKey);
      } else if (feedbackValue instanceof String) {
        editor.putString(prefKey, (String)feedbackValue);
      } else if (feedbackValue instanceof Boolean) {
        editor.putBoolean(prefKey, (Boolean)feedbackValue);
      } else if (feedbackValue instanceof Long) {
        editor.putLong(prefKey, (Long)feedbackValue);
      } else if (feedbackValue instanceof Integer) {
        editor.putInt(prefKey, (Integer)feedbackValue);
      } else if (feedbackValue instanceof Number) {
        editor.putFloat(prefKey, ((Number)feedbackValue).floatValue());
      }
    }
  }

  /**
   * Queues a full fetch after the coalesce delay; handleMessage removes the other queued flush
   * messages, so calls within one delay produce one flush.
   */
  public final void scheduleFlush() {
    handler.sendEmptyMessageDelayed(FETCH_COMMANDS_PENDING_NULL_TAG, coalesceDelay);
  }

  private static String urlEncode(String s) {
    try {
      // UTF-8 is a charset every Java platform must support, so the rethrow is not expected to
      // run.
      return URLEncoder.encode(s, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Runs on the handler thread, so the tag cache and pendingRequests are changed only there. An
   * expiry of 0 means no response was parsed and the cache is left as it was. The decrement
   * balances the increment in flushPending.
   */
  private void postResults(final HashMap<String,LinkedHashSet<TagListener>> listeners,
      final ArrayList<Pattern> tagPatterns, final long tagPatternsExpiry,
      final ArrayList<Command<?>> commands) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (tagPatternsExpiry != 0L) {
          // Cache available tag list
          CommandManager.this.tagPatterns = tagPatterns;
          CommandManager.this.tagPatternsExpiry = tagPatternsExpiry;
        }

        dispatchCommands(listeners, commands);

        --pendingRequests;
      }
    });
  }

  /**
   * Builds the request on the handler thread and runs it on the executor. Each tag becomes a "tag"
   * parameter and the null key becomes startup=1. fst carries the sync token, fs=1 marks a full
   * request, and res/scale give the screen size in dips and its density. Every path ends in
   * exactly one postResults call, which is what returns pendingRequests to its earlier value.
   */
  private void fetchCommands(final HashMap<String,LinkedHashSet<TagListener>> listeners,
      final String syncToken, final boolean fullRequest) {
    if (listeners.isEmpty() && !fullRequest) {
      return;
    }

    try {
      final Set<String> requestedTags = listeners.keySet();

      // Build API url
      final Uri.Builder builder = Uri.parse(serverUrl).buildUpon();
      for (String tag : requestedTags) {
        if (tag == null) {
          builder.appendQueryParameter("startup", "1");
        } else {
          builder.appendQueryParameter("tag", tag);
        }
      }
      if (syncToken != null) {
        builder.appendQueryParameter("fst", syncToken);
      }

      if (fullRequest) {
        builder.appendQueryParameter("fs", "1");
      }

      DisplayMetrics metrics = AccountSource.getDisplayMetrics(context);

      builder.appendQueryParameter("res",
          SdkState.pixelsToDip(metrics, metrics.widthPixels) + "x"
              + SdkState.pixelsToDip(metrics, metrics.heightPixels));
      builder.appendQueryParameter("scale", Float.toString(metrics.density));

      // Build request headers
      final HashMap<String,String> headers = new HashMap<String,String>();
      headers.put("Accept", "application/json");
      CharSequence appName = SdkState.getAppName(context);
      if (appName != null) {
        headers.put("X-GarroRel-EAppName", urlEncode(appName.toString()));
      }

      headers.put("X-GarroRel-AppVersion", urlEncode(SdkState.getAppVersion(context)));
      headers.put("X-GarroRel-AppVersionCode",
          Integer.toString(SdkState.getVersionCode(context)));
      headers.put("X-GarroRel-Locale", Locale.getDefault().toString());

      // Timestamp in GMT with a numeric offset; Locale.ROOT keeps the digits and format
      // independent of the device locale.
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ",
          Locale.ROOT);
      format.setTimeZone(TimeZone.getTimeZone("GMT"));
      headers.put("X-GarroRel-Date", format.format(new Date()));

      final HashMap<String,Object> extraParams = AdRequest
          .buildInterstitialParams(context, null);

      // Copied so the worker uses the cache age in force when the request was built.
      final long cacheAge = tagCacheAge;

      executor.execute(new Runnable() {
        @Override
        public void run() {
          HttpHelper.HttpResponse response;
          JSONObject data = null;
          long tagPatternsExpiry = 0L;
          ArrayList<Pattern> tagPatterns = null;
          ArrayList<Command<?>> commands = new ArrayList<Command<?>>();
          try {
            // Config is requested until a response carrying rating_command or feedback_config sets
            // configLoaded.
            if (!configLoaded) {
              builder.appendQueryParameter("config", "1");
            }

            String url = builder.build().toString();

            response = HttpHelper.post(context, new URL(url), headers, extraParams);
            int code = response.statusCode;
            if (JsonUtil.isJsonContentType(response.contentType)) {
              data = JsonUtil.parseObject(response.body);
            }

            if (data == null) {
              // Unexpected format
              Log.d("GarroRel",
                  "Unexpected Content-Type: " + response.contentType);
            } else {
              // Parse available_tags array
              JSONArray tagsArray = data.optJSONArray("available_tags");
              if (tagsArray != null) {
                tagPatterns = new ArrayList<Pattern>();
                int len = tagsArray.length();
                for (int i = 0; i < len; i++) {
                  String filter = JsonUtil.getArrayString(tagsArray, i);
                  try {
                    tagPatterns.add(tagToPattern(filter));
                  } catch (Exception e) {
                    Log.w("GarroRel", "Error parsing tag pattern: " + filter, e);
                  }
                }
              }

              // The expiry is set for every parsed response. When available_tags is absent,
              // postResults stores a null pattern list, which turns off tag filtering.
              tagPatternsExpiry = System.currentTimeMillis() + cacheAge;

              JSONObject ratingCommandData = convertHtmlExpire(
                  data.optJSONObject("rating_command"));

              JSONObject feedbackConfig = data.optJSONObject("feedback_config");
              if (ratingCommandData != null || feedbackConfig != null) {
                configLoaded = true;
                SharedPreferences.Editor editor = prefs.edit();
                if (ratingCommandData != null) {
                  editor.putString("rating.command",
                      ratingCommandData.toString());
                }

                if (feedbackConfig != null) {
                  storeFeedbackConfig(feedbackConfig, editor);
                }

                editor.apply();
              }

              JSONObject feedbackTokens = data.optJSONObject("feedback");
              if (feedbackTokens != null) {
                SdkState.getFeedbackManager(context).applySyncResponse(feedbackTokens);
              }

              JSONArray commandsArray = data.optJSONArray("commands");

              final int numCommands = commandsArray != null ? commandsArray.length()
                  : 0;
              // Receipt handles are this random key plus the array index, so commands in one
              // response get distinct handles.
              final String randomKey = UUID.randomUUID().toString();
              for (int i = 0; i < numCommands; i++) {
                JSONObject commandObject = commandsArray.optJSONObject(i);
                if (commandObject == null) {
                  continue;
                }

                Command<?> command;
                try {
                  String receiptHandle = randomKey + i;
                  CommandData commandData = new CommandData(commandObject, messenger, receiptHandle);
                  commandData.tags = requestedTags;
                  command = Command.valueOf(context, commandData);
                } catch (Exception e) {
                  reportUnprocessed(commandObject, "parse_error");
                  Log.d("GarroRel", "Error processing received command", e);
                  command = null;
                }

                if (command != null) {
                  commands.add(command);
                }
              }
            }

            // A non-200 status is only logged; any commands parsed from the body are still
            // dispatched.
            if (code != 200) {
              String errorText = "";
              if (data != null) {
                String productErrorMsg = JsonUtil.getString(data, "error");
                if (productErrorMsg != null) {
                  errorText = "; " + productErrorMsg;
                }
              }
              Log.w("GarroRel", "Error requesting commands: "
                  + response.statusMessage + errorText);
            }
          } catch (Exception e) {
            Log.w("GarroRel", "Error retrieving commands", e);
          } finally {
            postResults(listeners, tagPatterns, tagPatternsExpiry, commands);
          }
        }
      });
    } catch (Throwable e) {
      Log.w("GarroRel", "Error retrieving commands", e);
      // Failures before the task is queued post empty results, so the listeners still get null and
      // the counter is rebalanced.
      postResults(listeners, null, 0L, null);
    }
  }

  /**
   * Sends the queued listeners to the server, or answers them all with null when the user opted
   * out or when the last request was within maxRequestFrequency. For example, with a limit of
   * 60000 and a last request at t=0, a flush at t=30000 is dropped. With the default 0, a later
   * millisecond passes but the same millisecond does not.
   */
  private void flushPending() {
    if (tagListeners.isEmpty() && !allTagsPending) {
      return;
    }

    if (SdkState.isOptedOut(context)) {
      dispatchCommands(tagListeners, null);
      tagListeners.clear();
    } else {
      long currentTime = System.currentTimeMillis();

      if (currentTime - lastRequestTime > maxRequestFrequency) {
        lastRequestTime = currentTime;

        final HashMap<String,LinkedHashSet<TagListener>> listeners =
            tagListeners;

        tagListeners = new HashMap<String,LinkedHashSet<TagListener>>();
        final boolean fullRequest = allTagsPending;
        allTagsPending = false;

        // Raised before the asynchronous token request so new tag requests are refused while this
        // fetch is outstanding.
        ++pendingRequests;

        SdkState.getFeedbackManager(context)
            .requestSyncToken(new FeedbackStore.TokenCallback() {
              @Override
              public void onToken(final String syncToken) {
                // The token callback may arrive on another thread; posting keeps fetchCommands on
                // the handler thread.
                handler.post(new Runnable() {
                  public void run() {
                    fetchCommands(listeners, syncToken, fullRequest);
                  }
                });
              }
            });
      } else {
        // Ignore request
        dispatchCommands(tagListeners, null);
        tagListeners.clear();
      }

    }
  }

  /**
   * May be called from any thread; the request is queued on the handler thread. A null tag uses
   * its own message code because a null string is not put into the Bundle.
   */
  public void requestCommands(String tag, TagListener listener) {
    Message msg;
    if (tag == null) {
      msg = handler.obtainMessage(FETCH_COMMANDS_NULL_TAG, listener);
    } else {
      msg = handler.obtainMessage(FETCH_COMMANDS, listener);
      Bundle data = new Bundle(1);
      data.putString("tag", tag);
      msg.setData(data);
    }

    msg.sendToTarget();
  }

  /**
   * The command must be a PendingCommand, or the cast throws; it is reported as unprocessed with
   * an Unknown state.
   */
  public void cancelCommand(Command<?> command) {
    if (command != null) {
      ((PendingCommand<?>) command)
          .sendUnprocessed(PendingCommand.CommandState.Unknown, null);
    }
  }

  /**
   * Reads a duration in seconds and returns it in milliseconds, truncated. A value equal to the
   * default removes the preference; for example, tag_cache_age 300 gives 300000 and is removed,
   * while 2 gives 2000 and is stored. A missing key removes the preference but keeps the current
   * in-memory value.
   */
  private static long storeDuration(JSONObject config, String key,
      SharedPreferences.Editor editor, String prefKey, long defaultValue, long currValue)
      throws JSONException {
    long result;
    if (config.has(key)) {
      double value = config.getDouble(key);
      result = (long)(value * 1000);
      if (result == defaultValue) {
        editor.remove(prefKey);
      } else {
        editor.putLong(prefKey, result);
      }
    } else {
      editor.remove(prefKey);
      result = currValue;
    }

    return result;
  }

  /**
   * A missing or default server removes the stored URL. When the key is missing, the in-memory URL
   * stays until the next start.
   */
  void applyConfig(JSONObject config) throws JSONException {
    SharedPreferences.Editor editor = prefs.edit();
    if (config.has("server")) {
      serverUrl = config.getString("server");
      if (serverUrl == null || "https://cs.garrorel.com/cs".equals(serverUrl)) {
        editor.remove("command.server");
      } else {
        editor.putString("command.server", serverUrl);
      }
    } else {
      editor.remove("command.server");
    }

    maxRequestFrequency = storeDuration(config,
        "max_request_frequency", editor,
        "command.max_request_frequency", 0L, maxRequestFrequency);

    maxTagRequestFrequency = storeDuration(config,
        "max_tag_request_frequency", editor,
        "command.max_tag_request_frequency", 0L,
        maxTagRequestFrequency);

    coalesceDelay = storeDuration(config, "coalesce_delay", editor,
        "command.coalesce_delay", 50L, coalesceDelay);

    tagCacheAge = storeDuration(config, "tag_cache_age", editor,
        "command.tag_cache_age", DEFAULT_TAG_CACHE_AGE, tagCacheAge);
    editor.apply();
  }

  /**
   * Runs on the handler thread. A non-null tag always logs a TagRequest event, even if the request
   * is then refused. The listener gets null at once when opted out, when any fetch or sent command
   * is pending, or when the tag matches no unexpired available_tags filter. An expired cache is
   * cleared so the tag goes through, and null tags skip filtering.
   */
  private void queueTagRequest(String tag, TagListener listener) {
    if (tag != null) {
      Event event = new Event(Event.EventType.TagRequest, tag, null);
      SdkState.sendEvent(context, event);
    }

    if (SdkState.isOptedOut(context)) {
      if (listener != null) {
        listener.onCommands(tag, null);
      }
      return;
    }

    if (pendingRequests > 0) {
      if (listener != null) {
        listener.onCommands(tag, null);
      }
      return;
    }

    if (tag != null && tagPatterns != null) {
      // Check tag against available_tags filters
      if (tagPatternsExpiry >= System.currentTimeMillis()) {
        boolean tagFound = false;
        for (Pattern filter : tagPatterns) {
          if (filter.matcher(tag).matches()) {
            tagFound = true;
            break;
          }
        }

        if (!tagFound) {
          if (listener != null) {
            listener.onCommands(tag, null);
          }
          return;
        }
      } else {
        // Available tag cache expired
        tagPatterns = null;
      }
    }

    LinkedHashSet<TagListener> listeners = tagListeners
        .get(tag);
    if (listeners == null) {
      listeners = new LinkedHashSet<TagListener>();
      tagListeners.put(tag, listeners);
    }

    // The set ignores the same listener added twice for one tag; the delayed message coalesces
    // requests arriving within coalesceDelay.
    listeners.add(listener);

    handler.sendEmptyMessageDelayed(FETCH_COMMANDS_PENDING, coalesceDelay);
  }

  public static <T extends Command.Response> void respond(
      PendingCommand<T> pending, T response,
      PendingCommand.CommandState commandState,
      String message) {
    // Static helper for callers holding a typed PendingCommand; the response type must match the
    // command's.
    pending.finish(response, commandState, message);
  }

  /**
   * Sends an "unprocessed" analytics event only when the command JSON has an id.
   */
  private void reportUnprocessed(JSONObject commandObject, String reason) {
    String id = JsonUtil.getString(commandObject, "id");
    if (id != null) {
      HashMap<String,Object> data = new HashMap<String,Object>();
      data.put("command_id", id);
      if (reason != null) {
        data.put("reason", reason);
      }

      EventStore eventStore = SdkState.getAnalyticsStore(context);
      eventStore.sendCommand("unprocessed", data);
      eventStore.scheduleFlush();
    }
  }

  /**
   * Runs on the handler thread. Removing both entries under the monitor means a second completion
   * for the same pendingId finds nothing and only logs. When the listener is skipped, the response
   * is not parsed and the listener is not called, but the counter and analytics event are still
   * handled.
   */
  private void completeCommand(Bundle data, boolean ignoreUserAction) {
    String pendingId = data.getString("pendingId");

    Command<?> command;
    CompletionListener listener;
    synchronized (pendingCommands) {
      command = pendingCommands.remove(pendingId);
      listener = completionListeners.remove(pendingId);

      if (command != null) {
        command.messenger = null;
      }
    }

    if (command == null) {
      Log.w("GarroRel", "Command has already been flagged as complete");
      return;
    }

    command.complete = true;
    HashMap<String,Object> result = new HashMap<String,Object>();

    boolean sendResult = false;
    Command.Response response;
    if (!ignoreUserAction) {
      response = command.parseResponse(data.getString("responsePendingId"));
      if (response != null) {
        result.put("button_id", response.responseId);
      }
    } else {
      response = null;
    }

    String action = data.getString("action");
    if (action != null) {
      result.put("action", action);
    }

    if (command.commandId != null) {
      result.put("command_id", command.commandId);
      sendResult = true;
    }

    // -1 is the absent marker; only non-negative reasons are reported.
    int reason = data.getInt("reason", -1);
    if (reason >= 0) {
      result.put("reason", reason);
    }

    String message = data.getString("message");
    if (message != null) {
      result.put("message", message);
    }

    String eventName = data.getString("event_name");
    if (eventName == null) {
      eventName = "complete";
    }

    // pendingRequests drops and the analytics event is sent only when a completion listener was
    // registered. eventData is merged after onComplete, so the listener does not see it, and its
    // keys overwrite same-named entries.
    if (listener != null) {
      --pendingRequests;
      if (!ignoreUserAction) {
        listener.onComplete(command, response, result);
      }

      if (command.eventData != null) {
        result.putAll(command.eventData);
        sendResult = true;
      }

      // An event is sent only if the command has an id or extra event data.
      if (sendResult) {
        EventStore eventStore = SdkState.getAnalyticsStore(context);
        eventStore.sendCommand(eventName, result);
        eventStore.scheduleFlush();
      }
    } else {
      Log.w("GarroRel", "Command has already been flagged as complete");
    }
  }

  private void completeCommandMessage(Message msg, boolean ignoreUserAction) {
    completeCommand(msg.getData(), ignoreUserAction);
  }

  @Override
  public boolean handleMessage(Message msg) {
    switch (msg.what) {
      case FETCH_COMMANDS_PENDING:
        // Both flush codes clear every queued flush so one flush handles a burst; the NULL_TAG
        // variant also marks the fetch as full.
        handler.removeMessages(FETCH_COMMANDS_PENDING);
        handler.removeMessages(FETCH_COMMANDS_PENDING_NULL_TAG);
        flushPending();
        return true;
      case FETCH_COMMANDS_PENDING_NULL_TAG:
        allTagsPending = true;
        handler.removeMessages(FETCH_COMMANDS_PENDING);
        handler.removeMessages(FETCH_COMMANDS_PENDING_NULL_TAG);
        flushPending();
        return true;
      case FETCH_COMMANDS:
        TagListener listener =
            (TagListener)msg.obj;
        // The Bundle was attached in requestCommands for non-null tags.
        queueTagRequest(msg.peekData().getString("tag"),
            listener);
        return true;
      case FETCH_COMMANDS_NULL_TAG:
        listener = (TagListener)msg.obj;
        queueTagRequest(null, listener);
        return true;
      case INCREMENT_PENDING_REQUESTS:
        ++pendingRequests;
        return true;
      case DECREMENT_PENDING_REQUESTS:
        --pendingRequests;
        return true;
      case COMPLETE_COMMAND:
        completeCommandMessage(msg, false);
        return true;
      case COMPLETE_COMMAND_SKIP_LISTENER:
        completeCommandMessage(msg, true);
        return true;
      default:
        // False lets the Handler fall back to its own handleMessage for unknown codes.
        return false;
    }
  }
}
