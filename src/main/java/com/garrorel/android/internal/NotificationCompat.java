/*
 * Builds Android Notifications through one builder API across platform levels. A static
 * initialiser picks one implementation by SDK level when the class loads. The Jelly Bean one uses
 * Notification.Builder with priority and big-text style, the Honeycomb one uses
 * Notification.Builder and maps positive priority to a flag, and the oldest fills the Notification
 * by reflection. NotificationBuilder stores some settings straight into its Notification and keeps
 * others in fields, and build hands the whole builder to the chosen implementation. Text setters
 * cap length at 5120 characters, and a Style and its builder link to each other.
 */
package com.garrorel.android.internal;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NotificationCompat {
	/**
	 * Chosen once in the static block below and shared by every NotificationBuilder.
	 */
	private static NotificationImpl implementation;

	static {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			implementation = new Api16Impl();
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			implementation = new Api11Impl();
		}
		else {
			implementation = new LegacyImpl();
		}
	}

	/**
	 * Used below Honeycomb; the other implementations subclass it but replace build entirely.
	 */
	static class LegacyImpl implements NotificationImpl {
		@Override
		public Notification build(NotificationBuilder info) {
			Notification n = info.notification;
			try {
				// setLatestEventInfo is looked up by reflection on the Notification instance; any
				// lookup or call failure is rethrown as an unchecked RuntimeException.
				Method m = n.getClass().getMethod("setLatestEventInfo",
												  Context.class, CharSequence.class,
												  CharSequence.class, PendingIntent.class);
				m.invoke(n, info.context, info.contentTitle, info.contentText, info.contentIntent);
			}
			catch (NoSuchMethodException e) {
				throw new RuntimeException(e);
			}
			catch (InvocationTargetException e) {
				throw new RuntimeException(e);
			}
			catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
			// With no priority setter at this level, any positive priority becomes
			// FLAG_HIGH_PRIORITY; zero or negative adds nothing.
			if (info.priority > 0) {
				n.flags |= Notification.FLAG_HIGH_PRIORITY;
			}
			return n;
		}

	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	static class Api16Impl extends LegacyImpl {
		@Override
		public Notification build(NotificationBuilder info) {
			// Copies both the builder's fields and values already stored on its Notification, such
			// as icon, ticker and sound.
			Notification.Builder b = new Notification.Builder(info.context);
			b.setContentTitle(info.contentTitle);
			b.setContentText(info.contentText);
			b.setTicker(info.notification.tickerText);
			b.setSmallIcon(info.notification.icon, info.notification.iconLevel);
			b.setContentIntent(info.contentIntent);
			b.setDeleteIntent(info.notification.deleteIntent);
			// Auto-cancel is read back from the flag bits written by setAutoCancel.
			b.setAutoCancel((info.notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
			b.setLargeIcon(info.largeIcon);
			b.setDefaults(info.notification.defaults);
			b.setSound(info.notification.sound);
			b.setPriority(info.priority);
			// Applied before build so the style attached to b is part of the result.
			applyBigTextStyle(b, info.style);
			return b.build();
		}

	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static void applyBigTextStyle(Notification.Builder builder, Style style) {
		if (style != null && style instanceof BigTextStyle) {
			BigTextStyle bigTextStyle = (BigTextStyle) style;
			Notification.BigTextStyle realStyle = new Notification.BigTextStyle(builder);
			realStyle.setBigContentTitle(bigTextStyle.contentTitle);
			realStyle.bigText(bigTextStyle.bigText);
			// Summary text is set only when showSummary is true, which defaults to false.
			if (bigTextStyle.showSummary) {
				realStyle.setSummaryText(bigTextStyle.summaryText);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	static class Api11Impl extends LegacyImpl {
		@Override
		public Notification build(NotificationBuilder info) {
			Notification.Builder b = new Notification.Builder(info.context);
			b.setContentTitle(info.contentTitle);
			b.setContentText(info.contentText);
			b.setTicker(info.notification.tickerText);
			b.setSmallIcon(info.notification.icon, info.notification.iconLevel);
			b.setContentIntent(info.contentIntent);
			b.setDeleteIntent(info.notification.deleteIntent);
			b.setAutoCancel((info.notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
			b.setLargeIcon(info.largeIcon);
			b.setDefaults(info.notification.defaults);
			b.setSound(info.notification.sound);
			// getNotification is the build call available at this level; priority is again mapped
			// to a flag because there is no priority setter here.
			Notification n = b.getNotification();
			if (info.priority > 0) {
				n.flags |= Notification.FLAG_HIGH_PRIORITY;
			}
			return n;
		}

	}

	interface NotificationImpl {
		Notification build(NotificationBuilder info);
	}

	/**
	 * setBigText truncates like the builder's text setters.
	 */
	public static class BigTextStyle extends Style {
		CharSequence bigText;

		public BigTextStyle setBigText(CharSequence bigText) {
			this.bigText = NotificationBuilder.truncateText(bigText);
			return this;
		}
	}

	/**
	 * Icon, delete intent, ticker, sound, flags and defaults go straight into notification; title,
	 * text, content intent, large icon, priority and style stay in fields until build.
	 */
	public static class NotificationBuilder {
		final Notification notification = new Notification();
		final Context context;
		CharSequence contentTitle;
		CharSequence contentText;
		PendingIntent contentIntent;
		Bitmap largeIcon;
		int priority;
		Style style;

		public NotificationBuilder(Context context) {
			this.context = context;
			// The timestamp is taken at construction, not at build.
			this.notification.when = System.currentTimeMillis();
			this.notification.audioStreamType = Notification.STREAM_DEFAULT;
			this.priority = Notification.PRIORITY_DEFAULT;
		}

		public NotificationBuilder setIcon(int icon) {
			this.notification.icon = icon;
			return this;
		}

		public NotificationBuilder setContentTitle(CharSequence contentTitle) {
			this.contentTitle = truncateText(contentTitle);
			return this;
		}

		public NotificationBuilder setContentText(CharSequence contentText) {
			this.contentText = truncateText(contentText);
			return this;
		}

		public NotificationBuilder setContentIntent(PendingIntent contentIntent) {
			this.contentIntent = contentIntent;
			return this;
		}

		public NotificationBuilder setDeleteIntent(PendingIntent p) {
			this.notification.deleteIntent = p;
			return this;
		}

		public NotificationBuilder setTicker(CharSequence tickerText) {
			this.notification.tickerText = truncateText(tickerText);
			return this;
		}

		public NotificationBuilder setSound(Uri sound) {
			this.notification.sound = sound;
			this.notification.audioStreamType = Notification.STREAM_DEFAULT;
			return this;
		}

		public NotificationBuilder setAutoCancel(boolean autoCancel) {
			setFlag(Notification.FLAG_AUTO_CANCEL, autoCancel);
			return this;
		}

		/**
		 * Including DEFAULT_LIGHTS also sets FLAG_SHOW_LIGHTS.
		 */
		public NotificationBuilder setDefaults(int defaults) {
			this.notification.defaults = defaults;
			if ((defaults & Notification.DEFAULT_LIGHTS) != 0) {
				notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			}
			return this;
		}

		/**
		 * Sets or clears only the mask bits; e.g. clearing FLAG_AUTO_CANCEL leaves the other flags
		 * untouched.
		 */
		private void setFlag(int mask, boolean value) {
			if (value) {
				this.notification.flags |= mask;
			}
			else {
				this.notification.flags &= ~mask;
			}
		}

		public NotificationBuilder setPriority(int priority) {
			this.priority = priority;
			return this;
		}

		/**
		 * Identity checks end the mutual linking after one round: setStyle(s) stores s,
		 * s.setBuilder(this) stores this and calls setStyle(s) again, which sees s already set and
		 * returns.
		 */
		public NotificationBuilder setStyle(Style style) {
			if (this.style != style) {
				this.style = style;
				if (this.style != null) {
					this.style.setBuilder(this);
				}
			}
			return this;
		}

		/**
		 * Delegates to the implementation chosen when the class loaded.
		 */
		public Notification build() {
			return implementation.build(this);
		}

		/**
		 * Caps at 5 * 1024 = 5120 characters; e.g. 6000 characters keep the first 5120, and null
		 * stays null.
		 */
		protected static CharSequence truncateText(CharSequence text) {
			if (text == null) {
				return null;
			}
			else if (text.length() > 5 * 1024) {
				return text.subSequence(0, 5 * 1024);
			}
			else {
				return text;
			}
		}
	}

	/**
	 * Settings here are used only for subclasses that applyBigTextStyle recognises; builder is the
	 * back-link kept in step by setBuilder.
	 */
	public static abstract class Style {
		CharSequence contentTitle;
		NotificationBuilder builder;
		boolean showSummary = false;
		CharSequence summaryText;

		public void setBuilder(NotificationBuilder builder) {
			if (this.builder != builder) {
				this.builder = builder;
				if (this.builder != null) {
					this.builder.setStyle(this);
				}
			}
		}
	}
}
