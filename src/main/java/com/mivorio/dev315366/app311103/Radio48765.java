/*
 * List activity that shows a radio playlist and drives a bound AudioService through play, pause,
 * stop, previous and next controls. Its context menu offers track info, setting a track as
 * ringtone, notification or alarm sound, sharing, cache downloads and deletion, and progress
 * reset. When the playlist is expandable, it is loaded, expanded and saved as JSON by the
 * Radio48765_PlaylistManager service, and the results come back through the playlist manager
 * receiver; otherwise it is built directly from resource arrays. onStart binds the audio service
 * and registers three receivers. onStop saves the playlist, unbinds, unregisters the receivers and
 * drops cached views so they are looked up again. The receivers and helper classes read and write
 * shared package-visible fields such as playlist, audioService, seekBar, progressTimer and
 * statusText directly.
 */
package com.mivorio.dev315366.app311103;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Radio48765 extends SherlockListActivity implements View.OnClickListener {

	private static boolean shouldClose = true;
	/**
	 * Shared by every instance; onCreate asks it for the "list" style when setting up the action
	 * bar.
	 */
	private static ActionBarStyler themeHelper = new ActionBarStyler();
	/**
	 * Created and registered in onStart and cleared in onStop; the null check in onStart keeps it
	 * from being registered twice.
	 */
	private Radio48765$PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * onStop cancels this task with interruption allowed and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated when dialog 2 is created. onPrepareDialog fills it, and onSaveInstanceState reads
	 * its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * The action bar refresh item that the spinner is attached to; it is null before the menu
	 * exists or when the refresh item was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * A spinner request made while refreshItem was null; onCreateOptionsMenu starts the spinner
	 * when it sees this flag, and it is saved in the instance bundle.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it becomes true for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Added to list positions to turn them into playlist indices in clicks and context menu
	 * actions.
	 */
	private int listOffset;
	AudioCacheStore audioCacheStore;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * The last title passed to setTrackTitle. It is saved and restored with the instance state,
	 * and the receivers compare it with the no_track string.
	 */
	String statusText;
	boolean audioCacheBound;
	/**
	 * Created in the constructor, bound in onStart or playTrack, and unbound in onStop once
	 * serviceBound is set.
	 */
	private ServiceConnection serviceConnection;
	private ServiceConnection cacheConnection;


	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause resets the
		// flag.
		this.retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();

		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// shareMenuEnabled is false from the constructor, so the share item is removed unless that
		// flag changes. When it is kept, the provider gets an intent built now, so it describes
		// the track current at menu creation.
		if (this.shareMenuEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				// The cast assumes the share item's action provider is a ShareActionProvider.
				ShareActionProvider shareProvider = (ShareActionProvider)share.getActionProvider();
				shareProvider.setShareHistoryFileName("share_history.xml");
				shareProvider.setShareIntent(createShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}
        ThemeUtils.addMenuItems(menuInflater, menu);
		// refreshItem is the hook that showRefreshProgress and hideRefreshProgress drive. If
		// progress was requested before the menu existed, progressWhenReady is set, and
		// the spinner starts here.
		if (this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.progressWhenReady) {
				showRefreshProgress();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items that set done stop here. The shuffle items never set done, so after changing the
		// mode they still go on to ThemeUtils.handleMenuItem and super. The repeat items are
		// consumed only when a playlist exists.
		boolean done = false;
		int itemId = item.getItemId();
		if (itemId == R.id.stop) {
			done = true;
			if (this.audioService != null)
				startService(new Intent(this.audioService.getActionStop(), null, this, this.audioService.getClass()));
		} else if (itemId == R.id.refresh) {
			done = true;
			// The scroll position and current track are saved before expanding, so refreshList can
			// restore the list position once the expanded playlist arrives.
			savePlaybackState();
			expandPlaylist();
			Analytics.trackEvent("Radio", "Refresh", "Radio48765");
			Analytics.logEvent("Radio", "Refresh", null);
		} else if (itemId == R.id.share) {
			done = true;
			startActivity(createShareIntent());
		} else if (itemId == R.id.shuffle_mode_on) {
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
		} else if (itemId == R.id.shuffle_mode_off) {
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
		} else if (itemId == R.id.repeat_mode_off) {
			if (this.playlist != null) {
				done = true;
				setRepeatMode(RepeatMode.OFF, null);
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (this.playlist != null) {
				done = true;
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			}
		} else if (itemId == R.id.repeat_mode_all) {
			if (this.playlist != null) {
				done = true;
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			}
		} else if (itemId == R.id.goto_current_track) {
			// This item only shows a toast and does not move the list.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			done = true;
		}

		if (done) {
			return true;
		} else if (ThemeUtils.handleMenuItem(this, item)) {
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.audio_list);

		// The stub is filled with the radio controls layout. A null inflation hides the stub;
		// otherwise the track title text gets a fixed grey colour.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated controls keep the ids from the radio_controls layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView trackTitle = (TextView)inflated.findViewById(R.id.track_title);
				if (trackTitle != null) {
					try {
						// Color.parseColor throws IllegalArgumentException for a string it cannot
						// parse, and that leaves the default colour in place.
						trackTitle.setTextColor(Color.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
						// ignore errors and just leave text color alone
					}
				}
			}
		}
		
		// Each button is looked up only if not yet known and, when found, sends its clicks to
		// onClick.
		if (this.playButton == null)
			this.playButton = ((ImageButton)findViewById(R.id.play));
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null)
			this.pauseButton = ((ImageButton)findViewById(R.id.pause));
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		if (this.stopButton == null)
			this.stopButton = ((ImageButton)findViewById(R.id.stop));
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}
		Analytics.init(this);
        // The constructor sets -1 to mean that no theme has been resolved yet.
        if (this.themeId == -1) {
            this.themeId = ThemeUtils.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ThemeUtils.setupActionBar(actionBar, false, themeHelper.getStyle(this, "list"));
            ThemeUtils.applyTheme(this, actionBar, this.themeId);
        }
		ListView listView = getListView();
		// Long presses on list rows open the context menu that onCreateContextMenu builds.
		registerForContextMenu(listView);

		this.backgroundImage = ((ImageView)findViewById(R.id.background_image));
		if (this.backgroundImage != null) {
			BitmapLoader.loadScaledBitmap(this.backgroundImage, getResources(), R.drawable.radio48765_background_image);
		}

        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(0x7f333333);
        }
		
		boolean fetchTrackInfo = false;
		
		if (icicle != null) {
			this.showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
			this.gettingTrackInfoItem = icicle.getParcelable("GettingTrackInfo");
			// A pending track-info fetch or an open track-info dialog both make fetchTrackInfo
			// true. It only changes the maximum playlist age used below.
			fetchTrackInfo = this.gettingTrackInfoItem != null ? true : this.showingTrackInfo;
			this.trackInfoTitle = icicle.getString("TrackInfoTitle");
			this.trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			this.trackInfoArtist = icicle.getString("TrackInfoArtist");
			this.trackInfoYear = icicle.getString("TrackInfoYear");
			this.trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = icicle.getString("TrackInfoDescription");
			this.trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
			this.statusText = icicle.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			// The spinner request, the refresh item flag and the expandable flag are restored so
			// the menu is rebuilt as it was.
			this.progressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = icicle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}
		
		// With this false, refreshList skips its automatic first-track playback.
		this.autoPlayPending = false;
		// If the playlist manager is not already loading, an expandable playlist is loaded from its
		// saved file through the manager service. Otherwise the playlist is built here from
		// resources and shown at once.
		if (!Radio48765_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio48765_track_types, R.array.Radio48765_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// An age of 0 is used when track info is involved. Otherwise the age is
				// 24*60*60*1000 = 86,400,000 ms, which fits in an int before being widened to
				// long. The value is passed to the manager as MAX_AGE_MILLISECS.
				long maxAgeMS = 0L;
				if (!this.showingTrackInfo && !fetchTrackInfo) {
					maxAgeMS = 24 * 60 * 60 * 1000; // 24 hours
				}
				loadPlaylist(maxAgeMS);
			} else {
				// A playlist that is not expandable is built here from the four resource arrays
				// and shown at once, without the manager service.
				this.playlist = new PlaylistExpander(this)
					.setFolder("Radio48765/radio_playlist_311103_315366_48765")
					.setTracks(
						this,
						R.array.Radio48765_track_files,
						R.array.Radio48765_track_titles,
						R.array.Radio48765_track_descriptions,
						R.array.Radio48765_track_types
					)
					.setFillMode(PlaylistFillMode.AUTOMATIC)
					.setPlaylistMode(getPlaylistMode())
					.setRepeatMode(RepeatMode.OFF)
					.setOwnerClass(getClass().getName())
					.build();
				refreshList(listView);
			}
		} else {
			// While the manager is busy, the expandable flag is recomputed only on a fresh start;
			// after recreation the bundle already restored it.
			if (icicle == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio48765_track_types, R.array.Radio48765_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Radio48765_PlaylistManager.isExpanding(this)) {
				// The spinner may have to wait for the menu, in which case showRefreshProgress
				// only records the request.
				showRefreshProgress();
			}
		}

		// The hardware volume keys adjust media volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showBanner(this);
		LaunchTracker.onCreate(this);

        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The rotation stays -1 from the constructor when no default display is returned.
            this.displayRotation = display.getRotation();
        }
	}

	@Override
	public void onClick(View view) {
		// Handlers ignore a null view.
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (this.audioService != null) {
				// Play hands the activity's playlist to the service first, so the service plays
				// this list. It starts at the playlist's current index, or 0 when there is no
				// playlist.
				this.audioService.setPlaylist(this.playlist);
				this.audioService.notifyPlaylistChanged();
				Intent intent = new Intent(this.audioService.getActionPlay(), null, this, this.audioService.getClass());
				intent.putExtra("com.mivorio.dev315366.app311103.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev315366.app311103.extra.PLAYER_TYPE", 3);
				startService(intent);
				Analytics.trackEvent("Radio", "Play", "Radio48765");
			}
		} else if (id == R.id.pause) {
			if (this.audioService != null) {
				startService(new Intent(this.audioService.getActionPause(), null, this, this.audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (this.audioService != null) {
				startService(new Intent(this.audioService.getActionStop(), null, this, this.audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service plays this playlist, previous and next are sent to the service.
			// Otherwise only the local playlist cursor moves and the rows are redrawn, and no
			// playback starts.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(this.audioService.getActionRewind(), null, this, this.audioService.getClass()));
			} else if (this.playlist != null) {
				this.playlist.moveToPrevious();
				BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(this.audioService.getActionSkip(), null, this, this.audioService.getClass()));
			} else if (this.playlist != null) {
				this.playlist.moveToNext(PlaylistAdvanceMode.MANUAL);
				BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle_box) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, and the toast states the new mode.
			if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
				setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
			} else {
				setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
			}
		} else if (id == R.id.indicator_repeat_box) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the mode
			// counts as OFF, so the first tap selects ONE_TRACK.
			RepeatMode repeatMode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
			switch (repeatMode) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

    /**
     * Needs mounted external storage and a valid position. Live streams are refused, and a
     * ringtone is only set on a phone. Any type other than RingtoneManager's TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM makes getRingtoneTypeName throw.
     */
    private void setAsRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.getContainerType().isLiveStream()) {
                        String typeName = getRingtoneTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else if ((type != RingtoneManager.TYPE_RINGTONE) || hasTelephony()) {
                        // The service receives the item, the playlist folder and the sound type,
                        // and its result comes back as a broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev315366.app311103.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev315366.app311103.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.mivorio.dev315366.app311103.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// The cast assumes the menu came from a list row. The group id records the action (1
		// ringtone, 2 notification, 3 alarm, 4 share, 6 track info), and the item id carries the
		// raw adapter position. onContextItemSelected adds listOffset to that position again.
		AdapterView.AdapterContextMenuInfo menuContext = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int itemIndex = menuContext.position + this.listOffset;
        if (playlist != null) {
            // No entries are added for an invalid index. A null item gets a generic header and no
            // track info entry.
            if (playlist.isValidIndex(itemIndex)) {
                AudioItem item = this.playlist.getItem(itemIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.getTitle());
                    menu.add(6, menuContext.position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Each option appears only when its enabled flag is set. From the constructor,
                // share is the only one enabled.
                if (this.ringtoneEnabled && hasTelephony()) {
                    menu.add(1, menuContext.position, 0, R.string.audio_context_menu_ringtone);
                }
                if (this.notificationSoundEnabled) {
                    menu.add(2, menuContext.position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmSoundEnabled) {
                    menu.add(3, menuContext.position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareEnabled) {
                    menu.add(4, menuContext.position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		boolean result = false;
		int itemId = menuItem.getItemId();
		// An item id of -1 carries no position, so it and unknown groups go to the superclass.
		if (itemId != -1) {
			result = true;
			int listIndex = listOffset + itemId;
			switch (menuItem.getGroupId()) {
			case 1:
                if (this.ringtoneEnabled) {
                    setAsRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
                }
				break;
			case 2:
                if (this.notificationSoundEnabled) {
                    setAsRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
				break;
			case 3:
                if (this.alarmSoundEnabled) {
                    setAsRingtone(listIndex, RingtoneManager.TYPE_ALARM);
                }
				break;
			case 4:
				if (this.shareEnabled) {
					// The share text is the item's label; if it comes out empty, the text names
					// the app title instead.
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(listIndex);
						if (item != null) {
							String toShare = buildTrackLabel(item);
							if (toShare.length() == 0) {
								String themeTitle = ThemeUtils.getAppTitle(this, themeId);
								toShare = getString(R.string.listening_to, themeTitle);
							}
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, toShare);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6:
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(listIndex);
					if (item != null) {
						item.getContainerType().isLiveStream();
						// The item is kept so that dialog 3's onPrepareDialog can start the
						// matching track-info loader.
						gettingTrackInfoItem = item;
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem item = playlist.getItem(listIndex);
					// Downloads apply only to downloadable items that are not live streams. The
					// bound cache service is called directly; otherwise the request goes to
					// AudioCacheService as a DOWNLOAD intent. Groups 11 and 12 differ only in the
					// autoplay flag, which is true for 11 and false for 12.
					if (item != null && item.isDownloadable() && !item.getContainerType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(
									item.getUri(),
									false,
									true);
						} else {
							Intent intent = new Intent("com.mivorio.dev315366.app311103.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev315366.app311103.extra.FROM_URI", item.getUri());
							intent.putExtra("com.mivorio.dev315366.app311103.extra.AUTOPLAY", true);
							startService(intent);
						}
						Analytics.trackEvent("Radio", "Play", "Radio48765");
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem item = playlist.getItem(listIndex);
					if (item != null && item.isDownloadable() && !item.getContainerType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(
								item.getUri(),
								false,
								false);
						} else {
							Intent intent = new Intent("com.mivorio.dev315366.app311103.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev315366.app311103.extra.FROM_URI", item.getUri());
							intent.putExtra("com.mivorio.dev315366.app311103.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs a bound cache service; without one this group does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(listIndex);
					if (item != null) {
						audioCacheService.cancelDownload(item.getUri());
					}
				}
				break;
			case 14:
				playTrack(listIndex);
				Analytics.trackEvent("Radio", "Play", "Radio48765");
				break;
			case 15:
				playTrack(listIndex);
				Analytics.trackEvent("Radio", "Play", "Radio48765");
				break;
			case 16:
				// Pause and stop act only when the service holds this playlist and the chosen row
				// is its current track. Auto-resume is turned off before the command is sent.
				if (this.audioService != null && playlist != null && playlist.isSamePlaylist(this.audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(listIndex)) {
						this.audioService.notifyPlaylistChanged();
						this.audioService.setAutoResume(false);
						startService(new Intent(this.audioService.getActionPause(), null, this, this.audioService.getClass()));
					}
				}
				break;
			case 17:
				if (this.audioService != null && playlist != null && playlist.isSamePlaylist(this.audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(listIndex)) {
						this.audioService.notifyPlaylistChanged();
						this.audioService.setAutoResume(false);
						startService(new Intent(this.audioService.getActionStop(), null, this, this.audioService.getClass()));
					}
				}
				break;
			case 18: // reset progress
				if ((this.audioService != null) && (playlist != null)) {
					boolean needUpdateView = false;
					// For the current track the service's position is also reset. For any other
					// track only the cached progress is set to 0, and that needs a bound cache
					// service. The rows are redrawn only if something changed.
					if (playlist.isSamePlaylist(this.audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
						this.audioService.notifyPlaylistChanged();
						this.audioService.setAutoResume(false);
						this.audioService.resetPosition();
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getItemKey(listIndex), 0);
						needUpdateView = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemKey(listIndex), 0);
						needUpdateView = true;
					}
					if (needUpdateView) {
						BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem item = playlist.getItem(listIndex);
					if (item != null) {
						// Deletion uses the bound cache service when there is one, and otherwise
						// sends a DELETE intent to AudioCacheService.
						if (audioCacheService != null) {
							audioCacheService.deleteItem(item.getUri());
						} else {
							Intent intent = new Intent("com.mivorio.dev315366.app311103.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev315366.app311103.extra.FROM_URI", item.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
				result = super.onContextItemSelected(menuItem);
				break;
			}
		} else {
			result = super.onContextItemSelected(menuItem);
		}
		return result;
	}

    /**
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String typeStr = null;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            typeStr = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeStr = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            typeStr = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeStr;
    }

	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Cancelling the track-info loader with interruption allowed and clearing the image
		// drawables drops references that outlive the screen.
		AdManager.onActivityDestroyed(this);
		super.onDestroy();
		if (this.trackInfoLoader != null) {
			this.trackInfoLoader.cancel(true);
			this.trackInfoLoader = null;
		}
		this.gettingTrackInfoItem = null;
		this.audioService = null;
		if (this.backgroundImage != null) {
			this.backgroundImage.setImageDrawable(null);
			this.backgroundImage.setBackgroundDrawable(null);
			this.backgroundImage = null;
		}
	}

	@Override
	protected void onPause() {
		AdManager.onActivityPaused(this);
		super.onPause();
		// Scroll position and playback state are written to preferences on every pause, and
		// refreshList reads them back.
		savePlaybackState();
		this.retainingInstance = false;
	}

	@Override
	public void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);

		// The list state is saved both here and in the field, and onResume applies it. The
		// track-info keys written below must match the names that onCreate reads.
		this.listState = (getListView().onSaveInstanceState());
		icicle.putParcelable("listState", this.listState);
		if (this.gettingTrackInfoItem != null) {
			icicle.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
		}
		icicle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The dialog's scroll offset is read only while track info is showing and its view exists;
		// otherwise the last stored value is not saved again.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				icicle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		icicle.putString("TrackInfoTitle", this.trackInfoTitle);
		icicle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		icicle.putString("TrackInfoArtist", this.trackInfoArtist);
		icicle.putString("TrackInfoYear", this.trackInfoYear);
		icicle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		icicle.putString("TrackInfoDescription", this.trackInfoDescription);
		icicle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		icicle.putBoolean("NeedRefreshAction", this.needRefreshAction);
		icicle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		icicle.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);

		// The list state restored here is applied in onResume.
		this.listState = state.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The saved list state is cleared after being applied, so a later resume does not jump
		// back to it.
		if (this.listState != null) {
			ListView listView = getListView();
			listView.onRestoreInstanceState(this.listState);
			this.listState = null;
		}
		AdManager.onActivityResumed(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		AdManager.onActivityStarted(this);
		ThemeUtils.updateActionBar(getSupportActionBar(), themeId);
		// The playback source is re-read from preferences on each start.
		this.playbackSource = PodcastPreferences.getPlaybackSource(this);

		// bindRequested keeps a second bind from starting while one is pending. serviceBound is
		// not set in this method.
		if ( !this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev315366.app311103.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev315366.app311103.extra.PLAYER_TYPE", 3);
			bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is created and registered only if onStop has cleared it, which keeps
		// registrations matched with unregistrations.
		if ((this.audioServiceReceiver == null)) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev315366.app311103.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev315366.app311103.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev315366.app311103.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev315366.app311103.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev315366.app311103.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new Radio48765$AudioServiceReceiver(this);

			if (this.audioServiceReceiver != null) {
				registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev315366.app311103.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev315366.app311103.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new Radio48765$SetRingtoneReceiver(this);

			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev315366.app311103.Radio48765.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev315366.app311103.Radio48765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev315366.app311103.Radio48765.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev315366.app311103.Radio48765.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev315366.app311103.Radio48765.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistManagerReceiver = new Radio48765$PlaylistManagerReceiver(this);

			if (this.playlistManagerReceiver != null) {
				registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		// If the service is already connected, the controls are refreshed from it at once.
		updatePlaybackUi();
		Analytics.startSession(this, "Radio");
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved only when it is expandable and the manager is not already saving
		// or expanding.
		if (this.playlistExpandable && !Radio48765_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Both bind flags are reset together, so the next onStart binds again.
		if (this.serviceBound) {
			unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}

		if ((this.audioServiceReceiver != null)) {
			unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if ((this.ringtoneReceiver != null)) {
			unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if ((this.playlistManagerReceiver != null)) {
			unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// These views are looked up again on next use. With trackTitleView null, updatePlaybackUi
		// also reloads the title from the service.
		this.trackTitleView = null;
		this.seekBar = null;

		// Also clears progressWhenReady, so a recreated menu does not restart the
		// spinner.
		hideRefreshProgress();
		AdManager.onActivityStopped(this);
		Analytics.endSession(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// The stored status picks the work to do: EXPANDED expands again, SAVED reloads with a
		// 24-hour maximum age, and any other status does nothing.
		if (this.playlistExpandable) {
			AdManager.isEnabled();
			PlaylistStatus status = Radio48765_PlaylistManager.readStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				final long maximumAgeMilliseconds = 24 * 60 * 60 * 1000;
				loadPlaylist(maximumAgeMilliseconds);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override public void onBackPressed() {
		AdManager.onActivitySaveInstanceState(this);
		super.onBackPressed();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;

		// Dialog ids: 0 comes from DialogFactory, 2 shows the track-info view, and 3 is the
		// progress shown while a track-info loader runs.
		switch(id) {
		case 0:
			result = DialogFactory.createDialog(this);
			break;
		case 2:
			LayoutInflater factory = LayoutInflater.from(this);
			// The inflated view is kept in a field because onPrepareDialog fills it and
			// onSaveInstanceState reads its scroll offset.
			this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			result = builder.setTitle(R.string.track_info_dialog_title)
				.setView(this.trackInfoView)
				.setPositiveButton(android.R.string.ok, new DismissOnClickListener(this))
				.setOnCancelListener(new DismissOnCancelListener(this))
				.create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog is handed to CancelTrackInfoListener.
			progressDialog.setOnCancelListener(new CancelTrackInfoListener(this));
			result = progressDialog;
			break;
		default:
			result = super.onCreateDialog(id);
		}

		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// The info view is filled only while showingTrackInfo is set and the view exists.
			if (!this.showingTrackInfo) return;
			if (this.trackInfoView == null) return;
			TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				// A missing or empty title shows the track_has_no_title string.
				if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
					textView.setText(this.trackInfoTitle);
				} else {
					String noTitle = getString(R.string.track_has_no_title);
					textView.setText(noTitle);
				}
			}

			// Artist, album, year, shoutcast and description follow the same rule: non-empty text
			// makes the heading, divider and text VISIBLE, and empty or null text sets all three
			// to GONE.
			View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
			View artistDivider = this.trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
			if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistDivider != null) {
					artistDivider.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(this.trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistDivider != null) {
					artistDivider.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}

			View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
			View albumDivider = this.trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
			if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumDivider != null) {
					albumDivider.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(this.trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumDivider != null) {
					albumDivider.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}

			View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
			View yearDivider = this.trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
			if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearDivider != null) {
					yearDivider.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(this.trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearDivider != null) {
					yearDivider.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}

			View scHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			View scDivider = this.trackInfoView.findViewById(R.id.shoutcast_line);
			TextView scText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
			if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
				if (scHeading != null) {
					scHeading.setVisibility(View.VISIBLE);
				}
				if (scDivider != null) {
					scDivider.setVisibility(View.VISIBLE);
				}
				if (scText != null) {
					scText.setText(this.trackInfoShoutcast);
					scText.setVisibility(View.VISIBLE);
				}
			} else {
				if (scHeading != null) {
					scHeading.setVisibility(View.GONE);
				}
				if (scDivider != null) {
					scDivider.setVisibility(View.GONE);
				}
				if (scText != null) {
					scText.setVisibility(View.GONE);
				}
			}

			View descHeading = this.trackInfoView.findViewById(R.id.description_heading);
			View descDivider = this.trackInfoView.findViewById(R.id.description_line);
			TextView descText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
			if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
				if (descHeading != null) {
					descHeading.setVisibility(View.VISIBLE);
				}
				if (descDivider != null) {
					descDivider.setVisibility(View.VISIBLE);
				}
				if (descText != null) {
					descText.setText(this.trackInfoDescription);
					descText.setVisibility(View.VISIBLE);
					// The scroll restore is posted so it runs after the dialog's layout, when the
					// scroll view can reach the saved offset.
					ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new ScrollToSavedPositionRunnable(this, scrollView));
					}
				}
			} else {
				if (descHeading != null) {
					descHeading.setVisibility(View.GONE);
				}
				if (descDivider != null) {
					descDivider.setVisibility(View.GONE);
				}
				if (descText != null) {
					descText.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Chooses a loader by item kind: StreamTrackInfoTask for live streams, AssetTrackInfoTask for
			// bundled assets, RemoteTrackInfoTask for anything else. The loader is kept so
			// onDestroy can cancel it.
			if (this.gettingTrackInfoItem != null) {
				AudioItem item = this.gettingTrackInfoItem;
				MediaContainerType type = item.getContainerType();
				this.gettingTrackInfoItem = item;
				if (type.isLiveStream()) {
					SecondaryTrackInfoCallback trackCallback = new SecondaryTrackInfoCallback(this, item);
					StreamTrackInfoTask streamTask = new StreamTrackInfoTask(trackCallback);
					this.trackInfoLoader = streamTask;
					streamTask.execute(item.getUri());
				} else {
					TrackInfoCallback2 trackCallback = new TrackInfoCallback2(this, item);
					if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackCallback);
						this.trackInfoLoader = assetTask;
						try {
							String fileName = item.getUri();
							String folder = this.playlist.getFolder();
							// An asset path is prefixed with the playlist folder when one is set.
							// For example, folder "Radio48765/radio_playlist_311103_315366_48765"
							// and URI "a.mp3" open
							// "Radio48765/radio_playlist_311103_315366_48765/a.mp3", while a null
							// or empty folder leaves the URI as it is.
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							assetTask.execute(getAssets().openFd(fileName));
						} catch (IOException e) {
							e.printStackTrace();
							this.trackInfoLoader = null;
							this.gettingTrackInfoItem = null;
							if (this.handler != null) {
								this.handler.post(new TrackInfoErrorRunnable2(this, item));
							}
						}
					} else {
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackCallback);
						this.trackInfoLoader = remoteTask;
						remoteTask.execute(item.getUri());
					}
				}
			} else {
				// With no pending item, a failure toast is posted and the error is logged to
				// analytics.
				if (this.handler != null) {
					this.handler.post(new TrackInfoFailureToast(this));
				}
				Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
			}
		} else if (id == 0) {
			DialogFactory.prepareDialog(dialog);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int index = position + this.listOffset;

		// The playlist index is the row position plus listOffset. A negative result starts no
		// playback, although the superclass still gets the click.
		if (index >= 0) {
			playTrack(index);
			Analytics.trackEvent("Radio", "Play", "Radio48765");
		}

		super.onListItemClick(l, v, position, id);
	}

	private void savePlaybackState() {
		int top;
		// The first visible row and its top offset in pixels are stored, so setSelectionFromTop
		// can restore the exact scroll. For example, row 5 shown 12 px above the list top stores
		// index 5 and top -12, and an empty list stores top 0.
		int index = getListView().getFirstVisiblePosition();
		View firstChild = getListView().getChildAt(0);
		if (firstChild == null) {
			top = 0;
		} else {
			top = firstChild.getTop();
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				// The playback state and current track are written only when a playlist exists.
				// commit writes synchronously.
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlaybackState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	void refreshList(ListView listView) {
		if (listView != null) {
			// The adapter is created on first use; later calls only swap its playlist, which keeps
			// the list and scroll handling in one adapter.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(
					this,
					playlist,
					R.layout.audio_list_row_radio48765)
				);
			} else {
				PlaylistAdapter audioAdapter = (PlaylistAdapter)getListAdapter();
				if (audioAdapter != null) {
					audioAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
        		int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			// Automatic playback starts track 0 when the service is playing anything, or when it
			// is paused on another playlist. The flag is cleared only once a playlist and a
			// service are both present, so until then it stays pending.
			if (this.autoPlayPending && (playlist != null) && (this.audioService != null)) {
				boolean samePlaylists = playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isPlaying() || (this.audioService.isPaused() && !samePlaylists)) {
					playTrack(0);
				}
				this.autoPlayPending = false;
			}
		}
	}

	void playTrack(int position) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}
		// The item is read from the adapter at the same position that became the playlist index,
		// so the adapter has to be set and its rows have to match the playlist order.
		AudioItem item = (AudioItem)getListAdapter().getItem(position);
		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.notifyPlaylistChanged();
			this.audioService.setAutoResume(false);
			Intent intent = new Intent(this.audioService.getActionPlay(), null, this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev315366.app311103.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the title view makes updatePlaybackUi take the new track's title from the
			// service.
			this.trackTitleView = null;
			// Without a bound service, the same play intent is used to bind; otherwise the
			// controls are refreshed at once.
			if (!this.serviceBound) {
				this.bindRequested = true;
				bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	// Brings the service's playlist in line with the given one, keeping its current track if possible.
	void syncServicePlaylist(Playlist playlist) {
		if (this.audioService != null && playlist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				// If the service already holds the activity's playlist field, index matching is
				// skipped and only the playback state is copied. A playlist that is not the same
				// as the service's ends the method without being handed over.
				if (!servicePlaylist.equals(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is kept unless it is -1 or its item differs from the
					// service's current item. In that case the current item is looked up in the
					// new playlist, first as an item and then by URI. With no current item the
					// index becomes -1, and an invalid index leaves the playlist's current index
					// unchanged.
					if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem item = this.audioService.getCurrentItem();
						if (item != null) {
							index = playlist.indexOf(item);
							if (index == -1) {
								index = playlist.indexOfUri(item.getUri());
							}
						} else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				playlist.setPlaybackState(this.audioService.getPlaybackState());
			}
			// When the service has no playlist, the given one is handed over directly, without
			// index or state syncing.
			this.audioService.setPlaylist(playlist);
			this.audioService.notifyPlaylistChanged();
		}
	}

	boolean isCached(String uri) {
		// A URI counts as cached only with a bound cache service, a non-empty URI and an existing
		// file at the service's path for it.
		return this.audioCacheService != null && uri != null && uri.length() > 0
			&& new File(this.audioCacheService.getPath(uri)).exists();
	}

	void updatePlayButtons(boolean playing) {
		// Pause is shown only when playing and the service holds this playlist; in every other
		// case play is shown, so exactly one of the two buttons is visible.
		boolean showPause = playing && isPlayingThisPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	void setCurrentTime(String text) {
		if (this.currentTimeView == null) {
			// The time view is looked up lazily because it lives in the inflated controls.
			this.currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	void setTrackTitle(String title) {
		// statusText is updated even when no title view exists, so the title still goes into the
		// saved instance state.
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	final void updatePlaybackUi() {
		// Nothing changes unless the service is bound and holds this playlist. The title is
		// reloaded only when the title view reference was cleared.
		if (this.audioService != null && isPlayingThisPlaylist()) {
			if (this.audioService.hasCurrentTrack()) {
				if (this.trackTitleView == null) {
					setTrackTitle(this.audioService.getNowPlayingText());
				}
				int position = this.audioService.getCurrentPosition();
				// A position of -1 shows "0:00"; any other position is formatted with
				// FormatUtils.formatDuration.
				if (position != -1) {
					setCurrentTime(FormatUtils.formatDuration(position));
				} else {
					setCurrentTime("0:00");
				}
				if (this.audioService.isPlaying() && this.currentTimeView != null) {
					// While playing, the time updater is posted to run one second later on the
					// time view.
					this.currentTimeView.postDelayed(this.timeUpdater, 1000L);
				}
			} else {
				setCurrentTime("0:00");
			}
			updatePlayButtons(this.audioService.isPlaying());
		}
	}

	private void loadPlaylist(long maxAgeMillis) {
		// The manager reports back with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which the playlist
		// manager receiver handles.
		Intent intent = new Intent("com.mivorio.dev315366.app311103.Radio48765.PlaylistManager.action.LOAD", null, this, Radio48765_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.FILENAME", "Radio48765_playlist.json");
		intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	final void expandPlaylist() {

		Intent intent = new Intent("com.mivorio.dev315366.app311103.Radio48765.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio48765_PlaylistManager.class);
		// The playlist is built without calling setTracks and is stored as the manager's current
		// playlist. The manager then receives the resource array ids to fill it and is asked to
		// save after expanding.
		Playlist playlist = new PlaylistExpander(this)
			.setFolder("Radio48765/radio_playlist_311103_315366_48765")
			.setFillMode(PlaylistFillMode.AUTOMATIC)
			.setPlaylistMode(getPlaylistMode())
			.setRepeatMode(RepeatMode.OFF)
			.setOwnerClass(getClass().getName())
			.build();
		if (playlist != null) {
			Radio48765_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.FILES_RES_ID", R.array.Radio48765_track_files);
			intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio48765_track_titles);
			intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio48765_track_descriptions);
			intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio48765_track_types);
			intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.FILENAME", "Radio48765_playlist.json");
			intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// The spinner stays until PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING reaches
			// the receiver.
			showRefreshProgress();
		} else {
			// If the builder returns no playlist, the list is redrawn with the existing playlist.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	final void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev315366.app311103.Radio48765.PlaylistManager.action.SAVE", null, this, Radio48765_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.FILENAME", "Radio48765_playlist.json");
		// The manager receives the playlist through its static current playlist, which has to be
		// set before the service starts.
		Radio48765_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	final PlaylistMode getPlaylistMode() {
		// The mode comes from the activity's playlist first, then from the service, and is
		// SEQUENTIAL when neither exists.
		PlaylistMode mode = null;
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.getPlaylistMode();
			} else if (this.audioService != null) {
				mode = this.audioService.getPlaylistMode();
			} else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void setPlaylistMode(PlaylistMode mode, String toast) {
		// The mode is applied to both the local and the service playlist. Its name is stored under
		// PLAYLIST_MODE in the shared AudioActivity preferences, and a toast appears only for
		// non-empty text.
		if (this.playlist != null) {
			this.playlist.setPlaylistMode(mode);
		}
		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(mode);
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev315366.app311103.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toast != null) && (toast.length() > 0)) {
			showToast(toast);
		}
	}

	private void setRepeatMode(RepeatMode mode, String toast) {
		// Repeat mode goes to the service itself and to the local playlist. It is stored under
		// REPEAT_MODE in the same preferences.
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			playlist.setRepeatMode(mode);
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev315366.app311103.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toast != null) && (toast.length() > 0)) {
			showToast(toast);
		}
	}

	final boolean isPlayingThisPlaylist() {
		boolean result;
		
		// "This playlist" means Playlist.isSamePlaylist accepts the service's playlist; it is not
		// an identity check.
		if (this.audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	private boolean hasTelephony() {
		boolean result = false;
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony == null) {
			result = true; // phone type unknown; assume it is a phone
		} else if (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			result = true;
		}
		return result;
	}

	private Intent createShareIntent() {
		Intent shareIntent;
		String toShare;
		// While the service has a track, the text is built from the now-playing text. That text
		// counts as empty when it equals no_track, and the item's URI is added when showsUri is
		// set. Without a current service track, the label of the playlist's current item is used
		// instead, and an empty result falls back to the app title.
		if (this.audioService != null && this.audioService.hasCurrentTrack()) {
			toShare = audioService.getNowPlayingText();
			if ((toShare != null) && (toShare.length() > 0) && !toShare.equals(getString(R.string.no_track))) {
				toShare = getString(R.string.listening_to, toShare);
			} else {
				toShare = "";
			}

			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (item.showsUri()) {
					if (toShare.length() > 0) {
						toShare = toShare + " ";
					}
					toShare = toShare + item.getUri();
				}
			}
		} else {
			if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				AudioItem item = playlist.getCurrentItem();
				toShare = buildTrackLabel(item);
			} else {
				toShare = "";
			}
		}
		if (toShare.length() == 0) {
			String themeTitle = ThemeUtils.getAppTitle(this, themeId);
			toShare = getString(R.string.listening_to, themeTitle);
		}
		shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, toShare);
		return shareIntent;
	}

	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			// One Toast is reused, and its text is replaced on each message.
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	private void showRefreshProgress() {

		// Without a menu item, the request is only recorded in progressWhenReady for
		// onCreateOptionsMenu.
		if (this.refreshItem != null) {
			this.refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			this.progressWhenReady = false;
		} else {
			this.progressWhenReady = true;
		}
	}

	final void hideRefreshProgress() {
		if (this.refreshItem != null) {
			this.refreshItem.setActionView(null);
		}
		// Clearing the flag also cancels a spinner request that is still waiting for the menu.
		this.progressWhenReady = false;
	}

	private String buildTrackLabel(AudioItem item) {
		String label = "";
		// A label is the title, followed by album, artist and year in brackets, whichever are
		// non-empty. For example, title "Song" with album "A" and year "1999" gives "Song (A,
		// 1999)". Without a title the URI is used, and a null item gives an empty label; each case
		// is then formatted with listening_to.
		if (item != null) {
			label = item.getTitle();
			if (label != null && label.length() > 0) {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				boolean hasAlbum = false;
				if ((album != null) && (album.length() > 0)) {
					hasAlbum = true;
				}
				boolean hasArtist = false;
				if ((artist != null) && (artist.length() > 0)) {
					hasArtist = true;
				}
				boolean hasYear = false;
				if ((year != null) && (year.length() > 0)) {
					hasYear = true;
				}
				if (hasAlbum || hasArtist || hasYear) {
					label = label + " (";
					if (hasAlbum) {
						label = label + album;
						if (hasArtist) {
							label = label + ", " + artist;
						}
						if (hasYear) {
							label = label + ", " + year;
						}
					} else if (hasArtist) {
						label = label + artist;
						if (hasYear) {
							label = label + ", " + year;
						}
					} else if (hasYear) {
						label = label + year;
					}
					label = label + ")";
				}
				if (item.showsUri()) {
					if (label.length() > 0) {
						label += " ";
					}
					label = label + item.getUri();
				}
			} else {
				String address = item.getUri();
				if ((address != null) && (address.length() > 0)) {
					label = item.getUri();
				} else {
					label = "";
				}
			}
		} else {
			label = "";
		}
		label = getString(R.string.listening_to, label);
		return label;
	}


    /**
     * Built in the constructor. The audio service receiver starts it on Paused and stops it in the
     * other handled states.
     */
    ProgressTracker progressTimer;
    /**
     * Looked up lazily from the controls and cleared in onStop.
     */
    SeekBar seekBar;
    private int displayRotation;
    TextView currentTimeView;
    /**
     * Built in the constructor and posted on the time view by updatePlaybackUi while playing.
     */
    Runnable timeUpdater;
    private Radio48765$AudioServiceReceiver audioServiceReceiver;
    private Radio48765$SetRingtoneReceiver ringtoneReceiver;
    /**
     * Set when a bind starts and cleared in onStop only when the service was bound.
     */
    private boolean bindRequested;

    /**
     * When true, refreshList plays the first track once a playlist and a service are both present.
     */
    boolean autoPlayPending;
    /**
     * Created in the constructor, so it posts to the thread that constructs the activity. The
     * track-info error and failure runnables run through it.
     */
    private final Handler handler;
    private Parcelable listState;
    /**
     * Decides whether onStop saves and onRestart reloads the playlist through the manager.
     */
    private boolean playlistExpandable;
    /**
     * The track-info fields are restored from the instance bundle and shown by dialog 2.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    boolean serviceBound;
    /**
     * The running track-info task. onDestroy cancels it, and it is cleared when an asset fails to
     * open.
     */
    TrackInfoLoader trackInfoLoader;
    /**
     * The item whose info is being fetched. It is kept across recreation in the bundle, and
     * onDestroy or an asset open failure clears it.
     */
    AudioItem gettingTrackInfoItem;
    Playlist playlist;
    /**
     * When null, cache downloads and deletions are sent as intents to AudioCacheService instead of
     * direct calls.
     */
    AudioCacheService audioCacheService;
    int themeId;
    /**
     * The context menu and its handlers check these flags; the constructor enables only
     * shareEnabled.
     */
    private boolean ringtoneEnabled;
    private boolean notificationSoundEnabled;
    private boolean alarmSoundEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    private PlaybackSource playbackSource;
    AudioService audioService;
    boolean blinkVisible;
    private Toast toast;


    public Radio48765() {
        // Defaults: no theme resolved yet, stream playback, nothing bound, and share as the only
        // enabled context action. The connections and runnables created here all hold this
        // activity.
        themeId = -1;
        playbackSource = PlaybackSource.STREAM;
        toast = null;
        serviceBound = false;
        bindRequested = false;
        ringtoneEnabled = false;
        notificationSoundEnabled = false;
        alarmSoundEnabled = false;
        shareEnabled = true;
        shareMenuEnabled = false;
        blinkVisible = false;
        handler = new Handler();
        displayRotation = -1;
        serviceConnection = new SecondaryRadioServiceConnection(this);
        cacheConnection = new SecondaryCacheServiceConnection(this);
        progressTimer = new ProgressTracker(new SecondaryBlinkRunnable(this));
        timeUpdater = new SeekProgressRunnable(this);

    }
}
