/*
 * Runs a traceroute from the device to a host typed into the action bar and shows the hops in a
 * list tab and a map tab. A background thread (traceRun) resolves the host, pings it with a rising
 * TTL, and parses each reply into an Item. For every hop with an address it starts three workers:
 * a reverse DNS lookup, an HTTP geolocation request that places a map marker, and a round-trip
 * ping. The items list, markers, map and menu references are static fields shared by these
 * threads, and every UI change is posted through runOnUiThread. The atomic countThreads decides
 * which thread ends the trace, restoring the search menu, hiding the spinner and rebuilding the
 * share intent.
 */
package com.fensalin.tracert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.fensalin.tracert.prefs.Preferences;
import com.fensalin.tracert.prefs.PreferencesFragment;
import com.fensalin.tracert.prefs.PreferencesHC;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Abstract activity: a concrete subclass must supply clickExport, which the export menu item
 * calls.
 */
public abstract class Main extends SherlockFragmentActivity {
	/**
	 * Stored as a hop's IP when no reply line gave an address; hops holding it get no workers.
	 */
	public static final String IP_NULL = "* * *";
	/**
	 * The probe loop runs while count < 25, so it sends at most 24 probes, with TTL values 1 to
	 * 24.
	 */
	private static final int MAX_COUNT = 25;
	private Fragment mVisible = null;
	/**
	 * A CopyOnWriteArrayList created in onCreate; the trace thread and the workers write to it
	 * while the adapter and createShareIntent read it.
	 */
	public static List<Item> items;
	private static Adapter adapter;
	private static MenuItem menuServer;
	private static EditText editServer;
	private static ImageButton btnSearch;
	private static GoogleMap map;
	private static ShareActionProvider actionShare;
	private static SharedPreferences prefs;
	/**
	 * Null until the map fragment's view is created, which replaces it with a new list; the route
	 * is drawn through its markers in list order.
	 */
	private static ArrayList<Marker> markers = null;
	private static MenuItem menuShare;
	/**
	 * TTL of the next probe. It is volatile because the trace thread writes it and the UI thread
	 * reads it in createShareIntent.
	 */
	private static volatile int count;
	/**
	 * Raised by three for each hop with an address and lowered by each worker as it ends, and by
	 * traceRun once after its last hop. A value below zero is read as the end of the trace.
	 */
	private static final AtomicInteger countThreads = new AtomicInteger();
	/**
	 * Polyline through all markers; updateRoute replaces it on each new marker and
	 * editActionServer removes it when a new trace starts.
	 */
	private Polyline ruta = null;
	private Point size;
	/**
	 * Preference values saved just before the preferences screen opens, so onActivityResult can
	 * tell what changed.
	 */
	private Boolean iniSat;
	private String iniTema;
	/**
	 * Kept so that a theme change can restart the activity with the same intent.
	 */
	private Intent starterIntent;
	private MapTracertFragment mMapFragment;
	private MyListFragment mMyListFragment;

	/**
	 * When the search action view expands, it focuses the edit box, forces the keyboard up, and
	 * routes both the IME action and the search button to editActionServer.
	 */
	MenuItem.OnActionExpandListener expandListener = new MenuItem.OnActionExpandListener() {
		@Override
		public boolean onMenuItemActionExpand(MenuItem item) {
			editServer = (EditText) item.getActionView().findViewById(
					R.id.editServer);

			editServer.requestFocus();

			InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			keyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

			editServer.setOnEditorActionListener(editActionServer);

			btnSearch = (ImageButton) item.getActionView().findViewById(
					R.id.btnSearch);
			btnSearch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The button fakes an IME "done" action so both ways of submitting run the
					// same handler.
					editServer.onEditorAction(EditorInfo.IME_ACTION_DONE);
				}
			});

			return true;
		}

		@Override
		public boolean onMenuItemActionCollapse(MenuItem item) {
			// Collapsing the view does not hide the keyboard by itself, so it is hidden here.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editServer.getWindowToken(), 0);

			return true;
		}
	};

	/**
	 * Starts a trace: it clears the previous results, drops a device marker if a location is
	 * known, then either rejects blank input or launches traceRun.
	 */
	TextView.OnEditorActionListener editActionServer = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editServer.getWindowToken(), 0);
			menuServer.collapseActionView();

			setTitle(getResources().getString(R.string.app_name) + " - "
					+ editServer.getText().toString());
			// Items, markers and the route are cleared before the new trace, so hop indexes in the
			// workers start from zero again.
			items.clear();

			if (markers.size() > 0) {
				for (Marker item : markers) {
					item.remove();
				}
				markers.clear();
			}

			if (ruta != null) {
				ruta.remove();
				ruta = null;
			}

			// The device marker goes in first, so the route drawn by updateRoute starts at the
			// device.
			if (map != null && map.getMyLocation() != null) {
				MarkerOptions marker = new MarkerOptions();
				marker.position(new LatLng(map.getMyLocation().getLatitude(),
						map.getMyLocation().getLongitude()));
				marker.title(getString(R.string.device));
				marker.anchor(0.5f, 0.5f);
				marker.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.home));
				markers.add(map.addMarker(marker));
			}

			setSupportProgressBarIndeterminateVisibility(true);
			// The search item stays hidden while a trace runs; it comes back only when the input
			// is rejected or the trace ends.
			menuServer.setVisible(false);

			if (editServer.getText().toString().trim().length() == 0) {
				setSupportProgressBarIndeterminateVisibility(false);
				menuServer.setVisible(true);

				Toast toast = Toast.makeText(Main.this, getResources()
						.getString(R.string.invalid), Toast.LENGTH_SHORT);
				toast.show();
				setTitle(getResources().getString(R.string.app_name));
			} else {
				// Reset to zero before the thread starts. traceRun's final decrement then reaches
				// -1 only after every worker has decremented too.
				countThreads.set(0);
				new Thread(traceRun).start();
			}

			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Utils.applyTheme(this);
		super.onCreate(savedInstanceState);
		starterIntent = getIntent();
		// Window features must be requested before setContentView, so this comes first.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.main);
		setSupportProgressBarIndeterminateVisibility(false);

		getSupportActionBar().setNavigationMode(
				ActionBar.NAVIGATION_MODE_TABS);

		// Both tabs share tListener, which tells them apart by their text.
		ActionBar.Tab tabList = getSupportActionBar().newTab();
		tabList.setText(R.string.tagList);
		tabList.setTabListener(tListener);
		getSupportActionBar().addTab(tabList);

		ActionBar.Tab tabMap = getSupportActionBar().newTab();
		tabMap.setText(R.string.tagMap);
		tabMap.setTabListener(tListener);
		getSupportActionBar().addTab(tabMap);

		setupFragments();
		showFragment(mMyListFragment);

		// setupFragments only schedules its transaction, so these fields are set before the
		// fragments' views, which read items and prefs, are created.
		items = new CopyOnWriteArrayList<Item>();
		prefs = PreferenceManager.getDefaultSharedPreferences(Main.this);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		size = new Point();
		// size is later passed to the camera update as the map's pixel size. getSize exists from
		// API 13; older devices use the deprecated getWidth and getHeight.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(size);
		} else {
			size.x = display.getWidth();
			size.y = display.getHeight();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main, menu);

		// Kept in static fields because the worker threads' end-of-trace step uses menuServer and
		// actionShare.
		menuServer = menu.findItem(R.id.menuServer);
		menuServer.setOnActionExpandListener(expandListener);

		menuShare = menu.findItem(R.id.menuShare);
		actionShare = (ShareActionProvider) menuShare.getActionProvider();
		// Built at once so the share action has an intent before any trace; at that point it holds
		// only the header.
		actionShare.setShareIntent(createShareIntent());

		return true;
	}

	/**
	 * The body starts with count - 1 as the hop count, because count is one past the last hop once
	 * the loop ends. For example, three hops leave count at 4, giving "3 <salto>s". Then each
	 * item's toString follows on its own line, read from an array snapshot of items.
	 */
	private Intent createShareIntent() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		String shareBody = (count - 1) + " " + getResources().getString(R.string.salto) + "s\n";
		Item[] arrayItems = items.toArray(new Item[items.size()]);
		for (Item item : arrayItems) {
			shareBody += item.toString() + "\n";
		}
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
		shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources()
				.getString(R.string.app_name));

		return shareIntent;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isOk = true;

		int itemId = item.getItemId();
		if (itemId == R.id.menuPrefs) {
			// Saved before launch and compared against the new values in onActivityResult.
			iniSat = prefs.getBoolean("satellite", false);
			iniTema = prefs.getString("theme", "0");
			// Before Honeycomb the classic PreferenceActivity is used; later versions open the
			// fragment-based screen with no headers.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				startActivityForResult(new Intent(this, Preferences.class), Utils.INTENT_PREFS);
			} else {
				Intent i = new Intent(this, PreferencesHC.class);
				i.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, PreferencesFragment.class.getName());
				i.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
				startActivityForResult(i, Utils.INTENT_PREFS);
			}
		} else if (itemId == R.id.menuExport) {
			clickExport();
		} else if (itemId == R.id.menuInfo) {
			AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
			builder.setTitle(R.string.menu_info);
			builder.setMessage(R.string.textInfo);
			// The legal button is added only when Play Services returns license text.
			if (GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(Main.this) != null) {
				builder.setNeutralButton(R.string.legal, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
								builder.setMessage(GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(Main.this));
								builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										});
								builder.create().show();
								// The info dialog is dismissed after the license dialog is shown,
								// so only the license dialog stays up.
								dialog.dismiss();
							}
						});
			}
			builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		} else {
			isOk = super.onOptionsItemSelected(item);
		}

		return isOk;
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Boolean finSat;
        String finTema;
        switch (requestCode) {
        case Utils.INTENT_PREFS:
        	finSat = prefs.getBoolean("satellite", false);
        	// The map type changes only when the satellite setting differs from its value before
        	// the screen opened.
        	if(finSat != iniSat) {
        		if(finSat)
       				map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
       			else
       				map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        	}
	    	// The line color is applied to the current route whether or not it changed.
	    	if(ruta != null) {
	    		int color = prefs.getInt("lineColor", Color.BLACK);
	    		ruta.setColor(color);
	    	}
	    	
	    	finTema = prefs.getString("theme", "0");
	    	// A theme change needs a restart. "Now" finishes the activity and starts the saved
	    	// starter intent; "later" just closes the dialog.
	    	if(!finTema.equals(iniTema)) {
	    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		   		builder.setTitle(R.string.restart);
		   		builder.setMessage(R.string.textRestart);
		   		builder.setPositiveButton(R.string.restartNow, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
						startActivity(starterIntent);
						dialog.dismiss();
					}
		   		});
		   		builder.setNegativeButton(R.string.restartLater,  new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		   		builder.create().show();
	    	}
            break;
        }
    }
	
	/**
	 * Reuses fragments found by tag, which are already attached after a recreation, and adds only
	 * the missing ones. Both are left hidden, so showFragment decides which one appears.
	 */
	private void setupFragments() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		
		mMapFragment = (MapTracertFragment) getSupportFragmentManager().findFragmentByTag(MapTracertFragment.TAG);
		if (mMapFragment == null) {
			mMapFragment = new MapTracertFragment();
			ft.add(R.id.fragment_container, mMapFragment, MapTracertFragment.TAG);
		}
		ft.hide(mMapFragment);
		
		mMyListFragment = (MyListFragment) getSupportFragmentManager().findFragmentByTag(MyListFragment.TAG);
		if (mMyListFragment == null) {
			mMyListFragment = new MyListFragment();
			ft.add(R.id.fragment_container, mMyListFragment, MyListFragment.TAG);
		}
		ft.hide(mMyListFragment);
		
		ft.commit();
	}

	/**
	 * Hides the fragment shown last, shows the new one with a fade, and records it in mVisible; a
	 * null argument does nothing.
	 */
	private void showFragment(Fragment fragmentIn) {
		if (fragmentIn != null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
			if (mVisible != null) {
				ft.hide(mVisible);
			}
			ft.show(fragmentIn).commit();
			mVisible = fragmentIn;
		}
	}
	
	/**
	 * The transaction passed in is not used; showFragment commits its own.
	 */
	ActionBar.TabListener tListener = new ActionBar.TabListener() {
		@Override
		public void onTabUnselected(ActionBar.Tab tab,
				FragmentTransaction ft) {
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab,
				FragmentTransaction ft) {
			String title = tab.getText().toString();
			// Matches tab text against the string resources, ignoring case.
			if (title.equalsIgnoreCase(getResources().getString(R.string.tagList))) {
				showFragment(mMyListFragment);
			} else if (title.equalsIgnoreCase(getResources().getString(R.string.tagMap))) {
				showFragment(mMapFragment);
			}
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab,
				FragmentTransaction ft) {
		}
	};

	/**
	 * Builds a new Adapter over items and sets it on the list fragment; it must run on the UI
	 * thread, so callers post it.
	 */
	private void updateDisplay() {
		adapter = new Adapter(this, R.layout.list, items);
		mMyListFragment.setListAdapter(adapter);
	}
	
	/**
	 * Draws one line through every marker in list order. That order is the order in which
	 * geolocations finished, not hop order. For example, if the device marker is followed by
	 * markers for hop 3 and then hop 1, the line runs device, hop 3, hop 1.
	 */
	private void updateRoute() {
		if( markers != null)
			if(markers.size() > 0) {
				PolylineOptions rutaBuild = new PolylineOptions();
				for (Marker item : markers) {
					rutaBuild.add(item.getPosition());
				}
				int color = prefs.getInt("lineColor", Color.BLACK);
				rutaBuild.color(color);
				rutaBuild.width(5);
				rutaBuild.geodesic(false);
				if(ruta != null) {
					ruta.remove();
					ruta = null;
				}
				ruta = map.addPolyline(rutaBuild);
			}
	}

	Runnable traceRun = new Runnable() {
		@Override
		public void run() {
			String server = editServer.getText().toString();
			server = server.replace("http://", "");
			server = server.replace("https://", "");
			if (server.contains("/"))
				server = server.substring(0, server.indexOf("/"));
			try {
				// A name that won't resolve skips the loop and goes to the UnknownHostException
				// handler.
				InetAddress inet = InetAddress.getByName(server);
				String ip = inet.getHostAddress();
				count = 1;
				Boolean fin = false;
				Process p = null;
				Item item = null;
				// Each hop is probed with a ping limited to an increasing TTL
				while (fin == false && count < MAX_COUNT) {
					try {
						String cmd = "ping -c 1 -t " + count + " " + ip;
						item = new Item(Main.this);
						item.setSalto(count);
						p = Runtime.getRuntime().exec(cmd);
						// Exit status 0 means a reply came back, which is taken as reaching the
						// target; this ends the loop after the current hop.
						if (p.waitFor() == 0)
							fin = true;
						BufferedReader stdInput = new BufferedReader(
								new InputStreamReader(p.getInputStream()));
						String s;
						while ((s = stdInput.readLine()) != null) {
							// For the final hop the address sits between "from " and ":" in the
							// reply line, as in "64 bytes from a.b.c.d: icmp_seq=1". For an
							// earlier hop it is taken from "From " up to the space before "icmp"
							// in the time-exceeded line.
							if (fin) {
								if (s.contains("icmp_seq"))
									item.setIp(s.substring(
											s.indexOf("from") + 5,
											s.indexOf(":")));
							} else {
								if (s.contains("Time to live exceeded"))
									item.setIp(s.substring(s
											.indexOf("From") + 5,
											s.indexOf("icmp") - 1));
							}
							// Lines without a match set IP_NULL only while no address is stored
							// yet; a later matching line overwrites it.
							if(item.getIp() == null)
								item.setIp(IP_NULL);
						}
					} catch (IOException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					} finally {
						// The hop is listed and count advances in the finally block, so a probe
						// that throws still uses up its TTL.
						items.add(item);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Main.this.updateDisplay();
							}
						});
						if (!item.getIp().equals(IP_NULL)) {
							// Each worker finds its hop by this position in items.
							int indexA = items.indexOf(item);
							HostnameRun hostRun = new HostnameRun();
							hostRun.setIndex(indexA);
							// Each increment happens before its thread starts, so countThreads
							// can't reach -1 while a worker for this hop is still pending.
							countThreads.incrementAndGet();
							new Thread(hostRun).start();
							LocationRun locRun = new LocationRun();
							locRun.setIndex(indexA);
							// The hop whose address equals the resolved target gets the finish
							// icon on the map.
							if(item.getIp().equals(ip))
								locRun.setFinish();
							countThreads.incrementAndGet();
							new Thread(locRun).start();
							PingRun pingRun = new PingRun();
							pingRun.setIndex(indexA);
							countThreads.incrementAndGet();
							new Thread(pingRun).start();
						}
						count++;
						if (p != null)
							p.destroy();
					}
				}
				// Lowered once after the last hop, whether or not the target replied.
				countThreads.decrementAndGet();
				// If no worker is still pending, either because all have finished or none were
				// started, this thread ends the trace itself.
				if (countThreads.compareAndSet(-1, 0)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							actionShare.setShareIntent(createShareIntent());
							setSupportProgressBarIndeterminateVisibility(false);
							menuServer.setVisible(true);
						}
					});
				}
			} catch (UnknownHostException e) {
				// An unresolvable host gets the same UI reset as blank input.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setSupportProgressBarIndeterminateVisibility(false);
						menuServer.setVisible(true);
						Toast toast = Toast.makeText(
								Main.this,
								getResources().getString(R.string.invalid),
								Toast.LENGTH_SHORT);
						toast.show();
						setTitle(getResources().getString(R.string.app_name));
					}
				});
			}
		}
	};

	/**
	 * Looks up the hop's name. getHostName returns the address text when no name is found, so a
	 * hostname is stored only when it differs.
	 */
	private class HostnameRun implements Runnable {
		private int indexH;

		public void setIndex(int index) {
			this.indexH = index;
		}

		public void run() {
			try {
				InetAddress inet = InetAddress.getByName(items.get(indexH)
						.getIp());
				if (!inet.getHostName().equalsIgnoreCase(
						items.get(indexH).getIp()))
					items.get(indexH).setHostname(
							inet.getHostName());
			} catch (UnknownHostException e) {
				// A failed lookup clears the hostname.
				items.get(indexH).setHostname(null);
			}
			// Decremented before the end check below, so the check sees this worker as done.
			countThreads.decrementAndGet();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Main.this.updateDisplay();
				}
			});

			// Only a negative count ends the trace. traceRun lowers countThreads once after its
			// last hop, so it drops below zero once, when that and every worker are done; the
			// thread that resets it to zero ends the trace.
			if (countThreads.compareAndSet(-1, 0)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						actionShare.setShareIntent(createShareIntent());
						setSupportProgressBarIndeterminateVisibility(false);
						menuServer.setVisible(true);
					}
				});
			}
		}
	}

	/**
	 * Sends one ping to the hop and stores the round-trip time from the reply line.
	 */
	private class PingRun implements Runnable {
		private int indexP;

		public void setIndex(int index) {
			this.indexP = index;
		}

		public void run() {
			String cmd = "ping -c 1 " + items.get(indexP).getIp();
			try {
				Process pingIP = Runtime.getRuntime().exec(cmd);
				pingIP.waitFor();
				BufferedReader stdInput = new BufferedReader(
						new InputStreamReader(pingIP.getInputStream()));
				String s;
				while ((s = stdInput.readLine()) != null) {
					if (s.contains("icmp_seq")
							&& s.indexOf("time") >= 0
							&& s.indexOf("ms") >= 0) {
						// With "=" removed, "icmp_seq=1 ttl=64 time=12.3 ms" becomes "icmp_seq1
						// ttl64 time12.3 ms". The text between "time" and "ms", trimmed, is
						// "12.3", which parses to 12.3.
						s = s.replace("=", "");
						items.get(indexP).setPing(
								Double.valueOf(s.substring(
										s.indexOf("time") + 4,
										s.indexOf("ms")).trim()));
					}
				}
				pingIP.destroy();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			countThreads.decrementAndGet();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Main.this.updateDisplay();
				}
			});

			if (countThreads.compareAndSet(-1, 0)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						actionShare.setShareIntent(createShareIntent());
						setSupportProgressBarIndeterminateVisibility(false);
						menuServer.setVisible(true);
					}
				});
			}
		}
	}

	/**
	 * Geolocates a hop through an HTTP lookup. If coordinates come back it prepares a marker, then
	 * on the UI thread adds it, refits the camera and redraws the route.
	 */
	private class LocationRun implements Runnable {
		private int indexL;
		private Boolean finish = false;

		public void setIndex(int index) {
			this.indexL = index;
		}

		public void setFinish() {
			this.finish = true;
		}

		public void run() {
			String url = "http://api.ipinfodb.com/v3/ip-city/?key=YOUR_IPINFODB_API_KEY&ip="
					+ items.get(indexL).getIp();
			final MarkerOptions marker = new MarkerOptions();
			AndroidHttpClient client = null;

			try {
				// The user agent is the app name, the version name and "Android" joined by
				// slashes.
				client = AndroidHttpClient.newInstance(
						getResources().getString(R.string.app_name) + "/" +
						getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "/Android");
				HttpGet request = new HttpGet(url);
				HttpResponse response = client.execute(request);
				InputStream is = response.getEntity().getContent();

				BufferedReader stdInput = new BufferedReader(
						new InputStreamReader(is));
				String s;
				String res = "";
				while ((s = stdInput.readLine()) != null) {
					res += s + "\n";
				}

				// The response is split on ";". At least ten fields are needed; fields 8 and 9
				// hold latitude and longitude, and a value of "0" is left unset.
				String[] dataArray = res.split(";");
				if (dataArray.length > 9) {
					if (!dataArray[8].equals("0")) {
						items.get(indexL)
								.setLat(Double.parseDouble(dataArray[8]));
					}
					if (!dataArray[9].equals("0")) {
						items.get(indexL)
								.setLng(Double.parseDouble(dataArray[9]));
					}
				}

				stdInput.close();
				is.close();

				// The marker gets a position only when both coordinates and the map exist;
				// otherwise its position stays null and the UI step skips it.
				if ((items.get(indexL).getLat() != null)
						&& (items.get(indexL).getLng() != null))
					if (map != null) {
						marker.position(new LatLng(items.get(indexL).getLat(),
								items.get(indexL).getLng()));
						marker.title(items.get(indexL).getIp());
						marker.snippet(items.get(indexL).getHostname());
						marker.anchor(0.5f, 0.5f);
						if (finish)
							marker.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.finish));
						else
							marker.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.normal));
					}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} finally {
				if (client != null)
					client.close();
			}

			// Decremented after the network work but before the UI step is posted. The end check
			// below can therefore fire while that UI step is still queued.
			countThreads.decrementAndGet();

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The camera fits the box around all markers, with 20 px padding inside the
					// screen size. For example, markers at latitudes 10 and 40 and longitudes -5
					// and 20 give a box from (10, -5) to (40, 20).
					if (marker.getPosition() != null) {
						markers.add(map.addMarker(marker));
						double latMin = Double.MAX_VALUE;
						double latMax = -Double.MAX_VALUE;
						double lonMin = Double.MAX_VALUE;
						double lonMax = -Double.MAX_VALUE;
						for (Marker item : markers) {
							latMax = Math.max(item.getPosition().latitude, latMax);
							latMin = Math.min(item.getPosition().latitude, latMin);
							lonMax = Math.max(item.getPosition().longitude, lonMax);
							lonMin = Math.min(item.getPosition().longitude, lonMin);
						}
						map.animateCamera(CameraUpdateFactory
								.newLatLngBounds(new LatLngBounds(new LatLng(
										latMin, lonMin), new LatLng(latMax, lonMax)),
										size.x, size.y, 20));
						// The route is rebuilt every time a marker is added.
						updateRoute();
					}
					Main.this.updateDisplay();
				}
			});

			if (countThreads.compareAndSet(-1, 0)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						actionShare.setShareIntent(createShareIntent());
						setSupportProgressBarIndeterminateVisibility(false);
						menuServer.setVisible(true);
					}
				});
			}
		}
	}
	
	/**
	 * List tab: it inflates R.layout.list and attaches an Adapter over the shared items.
	 */
	public static class MyListFragment extends SherlockListFragment {
		public static final String TAG = "listFragment";
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Inflated with no parent, so the list's container does not supply its layout
			// parameters.
			return inflater.inflate(R.layout.list, null);
		}

		@Override
		public void onViewCreated(View v, Bundle icicle) {
			super.onViewCreated(v, icicle);
			// The adapter shows a copy of the static items list shared with the activity.
			adapter = new Adapter(getSherlockActivity(), R.layout.list, items);
			setListAdapter(adapter);
		}
	}
	
	/**
	 * Map tab: on view creation it publishes its map to the static field, applies the satellite
	 * setting, shows the device location and starts a new markers list.
	 */
	public static class MapTracertFragment extends SupportMapFragment {
		public static final String TAG = "mapFragment";
			
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return super.onCreateView(inflater, container, savedInstanceState);
		}
		
		@Override
		public void onViewCreated(View v, Bundle icicle) {
			super.onViewCreated(v, icicle);
			map = getMap();
			Boolean satellite = prefs.getBoolean("satellite", false);
			if(satellite)
				map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			else
				map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			map.setMyLocationEnabled(true);
			// Creating the view again replaces the list, so markers added before are no longer
			// tracked for the route or the camera.
			markers = new ArrayList<Marker>();
		}	
	}
	
	/**
	 * Gives subclasses access to the current marker list, which is null until the map view exists.
	 */
	protected ArrayList<Marker> getMarkers() {
		return markers;
	}
	
	/**
	 * Called from the export menu item; each subclass decides how to export.
	 */
	public abstract void clickExport();
}
