package com.belberex.faceinhole;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belberex.faceinhole.model.Video;
import com.zenrodor.MyLog;
import com.zenrodor.inapps.IabHelper;
import com.zenrodor.inapps.InAppsAmazonV2;
import com.zenrodor.inapps.InAppsAndroidV2;
import com.zenrodor.inapps.InAppsClientInterface;
import com.zenrodor.inapps.InAppsInterface;
import com.zenrodor.inapps.InAppsOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Implements InAppsClientInterface so that the in-app library can call back onInAppsResponse with
 * the result of a restore started from this screen.
 */
public class About extends Activity implements InAppsClientInterface {
	/**
	 * The billing backend chosen in onCreate. The restore dialog uses it, and onDestroy releases
	 * it.
	 */
	private InAppsInterface inAppsLib;

	/**
	 * Stays null until a restore is started on a backend whose setup succeeded. Until then
	 * onActivityResult forwards nothing to it.
	 */
	private IabHelper mHelper;

	/**
	 * Shown when the user confirms a restore. It is hidden again only in onInAppsResponse.
	 */
	private ProgressBar progressBar;
	private ImageView btFeed;
	
	/**
	 * Lookup keys for openBedtime, each a lowercase country or language code. The list is used for
	 * membership and search order, and langsName maps each key to the package to open.
	 */
	private ArrayList<String> langs = new ArrayList<String>();
	private HashMap<String,String> langsName = new HashMap<String,String>();
	
	/**
	 * The Bible counterpart of langs and langsName, read only by openBible.
	 */
	private ArrayList<String> langsBible = new ArrayList<String>();
	private HashMap<String,String> langsNameBible = new HashMap<String,String>();
	
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Kindle builds load a separate layout. Both layouts must define every view ID looked up
		// below, or findViewById returns null and the later setOnClickListener calls fail.
		if (AppSettings.isKindle) 
			setContentView(AppSettings.getIDLayout("about_kindle", this));
		else setContentView(AppSettings.getIDLayout("about", this));
		
		btFeed = (ImageView) findViewById(AppSettings.getID("btFeed", this));

		// Stays empty if the package lookup fails, so the version label is then blank. Otherwise
		// it reads, for example, "ver.1.2" for versionName "1.2".
		String version = "";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = "ver." + pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		// Picks the store backend once per activity, using the same flag that decides every store
		// link below.
		if (AppSettings.useAmazonServices) inAppsLib = new InAppsAmazonV2(this);
		else inAppsLib = new InAppsAndroidV2(this, Faceinhole.bk);

		((TextView) findViewById(AppSettings.getID("textVersion", this))).setText(version);
		
		btFeed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds a send intent addressed to the feedback address, with a localized
				// subject. If no app can handle it, the exception is swallowed and the tap does
				// nothing.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("plain/text");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@example.com" });
				intent.putExtra(Intent.EXTRA_SUBJECT,
						getResources().getString(AppSettings.getIDString("email_feedback_subject", About.this)));

				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}
			}
		});
		
		ImageView btRestore = (ImageView) findViewById(AppSettings.getID("btRestore", this));
		progressBar = (ProgressBar) findViewById(AppSettings.getID("activity_circle",this));
		
		
		ImageView btBedtime = (ImageView) findViewById(AppSettings.getID("btBedtime", this));
		ImageView btFuntastic = (ImageView) findViewById(AppSettings.getID("btFuntastic", this));
		ImageView btChibi = (ImageView) findViewById(AppSettings.getID("btChibi", this));
		ImageView btBebops= (ImageView) findViewById(AppSettings.getID("btBebops", this));
		ImageView btBible= (ImageView) findViewById(AppSettings.getID("btBible", this));
		
		btBedtime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openBedtime();
			}
		});
		
		btBible.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openBible();
			}
		});
		
		btBebops.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!AppSettings.useAmazonServices) {
					try {
				        startActivity(new Intent(Intent.ACTION_VIEW, 
				        			  Uri.parse("market://details?id=com.belberex.bebops")));
				    } catch (android.content.ActivityNotFoundException anfe) {
				    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
				    			Uri.parse("https://play.google.com/store/apps/details?id=com.belberex.bebops"));
				    	try {
	                        startActivity(browserIntent);     
	                       }
	                       catch (Exception ex) {
	                            }
	                    }   
				} else {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
			    			Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.belberex.bebops"));
			    	try {
                         startActivity(browserIntent);     
                        }
                        catch (Exception ex) {
                             }
				}	
			}
		});
		
		btFuntastic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if(!AppSettings.useAmazonServices) {
					try {
				        startActivity(new Intent(Intent.ACTION_VIEW, 
				        			  Uri.parse("market://details?id=com.belberex.funtastic")));
				    } catch (android.content.ActivityNotFoundException anfe) {
				    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
				    			Uri.parse("https://play.google.com/store/apps/details?id=com.belberex.funtastic"));
				    	try {
                          startActivity(browserIntent);     
                         }
                         catch (Exception ex) {
                              }
                    }   
				} else {	
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
			    			Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.belberex.funtastic"));
			    	try {
                         startActivity(browserIntent);     
                        }
                        catch (Exception ex) {
                             }
				}
			}
		});
		
		btChibi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!AppSettings.useAmazonServices) {
					try {
				        startActivity(new Intent(Intent.ACTION_VIEW, 
				        			  Uri.parse("market://details?id=com.belberex.chibi")));
				    } catch (android.content.ActivityNotFoundException anfe) {
				    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
				    			Uri.parse("https://play.google.com/store/apps/details?id=com.belberex.chibi"));
				    	try {
                          startActivity(browserIntent);     
                         }
                         catch (Exception ex) {
                              }
                    }   
				} else {	
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
			    			Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.belberex.chibi"));
			    	try {
                        startActivity(browserIntent);     
                       }
                       catch (Exception ex) {
                            }
				}
			}
		});
		
		btRestore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks for confirmation before restoring. The dialog cannot be cancelled, so the
				// user must choose Yes or No.
				AlertDialog.Builder builder = new AlertDialog.Builder(About.this);
				builder.setMessage(
						getResources().getString(AppSettings.getIDString("STR_RESTORE_PURCHASES", About.this)))
						.setTitle(getResources().getString(AppSettings.getIDString("STR_RESTORE_PURCHASES_TITLE", About.this)))
						.setCancelable(false)
						.setPositiveButton(
								getResources().getString(AppSettings.getIDString("STR_YES", About.this)),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// The spinner stays up until onInAppsResponse hides it.
										progressBar.setVisibility(View.VISIBLE);
										InAppsOperation op = new InAppsOperation();
										// restore operation code
										op.operation = 8848;
										// A restore starts only if the backend finished setup.
										// mHelper is captured first so that onActivityResult can
										// pass any purchase-flow result to it.
										if(inAppsLib.isSetupSuccessful()) {											
											mHelper = inAppsLib.getHelper();
											inAppsLib.doInAppsRestore(op, About.this);
											
										}
								}}).setNegativeButton(
										getResources().getString(AppSettings.getIDString("STR_NO", About.this)),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.cancel();
											}
										});
				// Skips showing the dialog when the activity is finishing, because a dialog cannot
				// be attached to a window that is going away.
				if (!isFinishing()) {
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		});
		
		// Fills the locale tables here, at the end of onCreate. Clicks are only delivered after
		// onCreate returns, so the tables are always ready before openBedtime or openBible runs.
		initLangsBedtime();
		initLangsBible();
	}
	
	private void openBedtime() {
		Locale current = getResources().getConfiguration().locale;
		 // The match uses the device's country code, lowercased, then its language when the
		 // country is not in the table. For example, a device set to Brazil gives "br" and opens
		 // com.belberex.bedtime.br, and Japanese in Japan gives "ja". No match keeps the .en default.
		 String curLoc = current.getCountry().toLowerCase();		
		 // The language fallback replaces the country even when the language is not in the table
		 // either, so the search below finds nothing and the default stays. For example, German in
		 // Austria gives country "at", which is absent, so the language "de" is used and opens the
		 // .de package. Danish in Denmark matches on country "dk". A "da" language alone would
		 // never match.
		 if(!langs.contains(curLoc)) curLoc = current.getLanguage();
		 String pack = "com.belberex.bedtime.en";		 
		 // A linear search over the key list. It gives the same package as a direct langsName
		 // lookup would, because each key added to langs is also put in langsName.
		 for (String c : langs) {				
			 if(c.equals(curLoc)) {
				 pack = langsName.get(c);
				 break;
			 }					 
		 }
		 // Amazon builds always use the English package, whatever the locale, plus a ".kindle"
		 // suffix, giving com.belberex.bedtime.en.kindle.
		 if(AppSettings.useAmazonServices) {
			 pack = "com.belberex.bedtime.en";
			 Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
		    			Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + pack + ".kindle"));
		    	try {
                 startActivity(browserIntent);     
                }
                catch (Exception ex) {
                     }
		 } else {			 
		 	try {
		        // Builds the Play Store URI from the locale-selected package. Only the fallback
		        // URL below uses the same package as a web page.
		        startActivity(new Intent(Intent.ACTION_VIEW, 
		        			  Uri.parse("market://details?id=" + pack)));
		    } catch (android.content.ActivityNotFoundException anfe) {
		    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
		    			Uri.parse("https://play.google.com/store/apps/details?id=" + pack));
		    	try {
                 startActivity(browserIntent);     
                }
                catch (Exception ex) {
                     }
           }
		 }
	}
	
	/**
	 * Follows the same flow as openBedtime, with the Bible tables. Only Portuguese, Spanish,
	 * French and Italian keys exist, so most locales open the English package.
	 */
	private void openBible() {
		Locale current = getResources().getConfiguration().locale;
		 // The same country-then-language lookup as openBedtime, against the Bible table.
		 // Unmatched locales fall back to com.belberex.bible.en.
		 String curLoc = current.getCountry().toLowerCase();		
		 if(!langsBible.contains(curLoc)) curLoc = current.getLanguage();
		 String pack = "com.belberex.bible.en";		 
		 for (String c : langsBible) {				
			 if(c.equals(curLoc)) {
				 pack = langsNameBible.get(c);
				 break;
			 }					 
		 }
			 
		 if(AppSettings.useAmazonServices) {
			 pack = "com.belberex.bible.en";
			 Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
		    			Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + pack + ".kindle"));
		    	try {
                 startActivity(browserIntent);     
                }
                catch (Exception ex) {
                     }
		 } else {			 
		 	try {
		        startActivity(new Intent(Intent.ACTION_VIEW, 
		        			  Uri.parse("market://details?id=" + pack)));
		    } catch (android.content.ActivityNotFoundException anfe) {
		    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
		    			Uri.parse("https://play.google.com/store/apps/details?id=" + pack));
		    	try {
                 startActivity(browserIntent);     
                }
                catch (Exception ex) {
                     }
           }
		 }
	}

	@Override
	public void onInAppsResponse(InAppsOperation inAppObj) {
		progressBar.setVisibility(View.GONE);
		if (inAppObj.isOk) {
			// getPreferences is private to this activity. The "restoreinapps" flag is written with
			// a synchronous commit before any SKU is handled, so it is set even if a SKU later
			// fails to parse.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("restoreinapps", true);
			edit.commit();
			for (String own : inAppObj.skus) {
				// The branches run in order. The exact inAppID match wins first, then any SKU
				// containing ".noads", and every other SKU is taken as a video purchase.
				if (own.equals(AppSettings.inAppID)) {
					AppSettings.fih.activateCreate(false);
					MyLog.d(MyLog.logName, "RESTORE: CREATE");
				} else if (own.contains(".noads")) {
					AppSettings.fih.activateNoAds();
					MyLog.d(MyLog.logName, "RESTORE: NOADS");
				} else {
					// Reads the video ID from the text after the last dot. For example, "a.b.42"
					// gives 42. With no dot, lastIndexOf returns -1, so the whole string is
					// parsed. Text that is not a number throws NumberFormatException, which is not
					// caught here.
					int id = Integer.parseInt(own.substring(own.lastIndexOf(".") + 1));
					Video vi = AppSettings.videoDb.getVideo(id);
					// IDs with no matching row in videoDb are skipped without notice. They are
					// still counted in the completion message.
					if (vi != null) {
						vi.isbuy = 1;
						AppSettings.videoDb.updateVideo(vi);
						MyLog.d(MyLog.logName, "RESTORE: " + vi.title);
					}
				}
			}
			// Counts every returned SKU, including skipped ones. With three SKUs the format string
			// receives 3.
			String msg = String.format(
					getString(AppSettings.getIDString("STR_RESTORE_PURCHASES_COMPLETE_MSG", this)),
					inAppObj.skus.size());
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(msg)
					.setTitle(
							getResources().getString(
									AppSettings.getIDString("STR_RESTORE_PURCHASES_COMPLETE_TITLE",
											this))).setCancelable(false)
					.setPositiveButton(getResources().getString(AppSettings.getIDString("STR_OK", this)),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
			if (!isFinishing()) {
				AlertDialog alert = builder.create();
				alert.show();
			}
		} else {			
			// Amazon builds show no failure dialog. The spinner hidden above is the only visible
			// change.
			if(!AppSettings.useAmazonServices) { 
				AlertDialog.Builder builder = new AlertDialog.Builder(About.this);
					// Error code 39321 shows the library's own errMsg. Any other code shows the
					// generic INAPPS_ERROR string.
					if (inAppObj.errorCode == 39321) {
						builder.setMessage(inAppObj.errMsg).setCancelable(false)
								.setPositiveButton(android.R.string.ok, null);
					} else {
						builder.setMessage(
								getResources().getString(AppSettings.getIDString("INAPPS_ERROR", this)))
								.setCancelable(false).setPositiveButton(android.R.string.ok, null);
					}
			
					AlertDialog alert = builder.create();
					alert.show();
			}			
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Before a restore has captured mHelper, this returns without calling super, so no result
		// reaches the base class.
		if(mHelper == null) return;
		// Results the helper does not claim are passed on to the base class.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	protected void onDestroy() {
		// inAppsLib is assigned in every onCreate run, so the null check only matters if onCreate
		// failed before that assignment. Clearing btFeed's listener drops its reference to this
		// activity.
		if (inAppsLib != null) inAppsLib.destroy();
		btFeed.setOnClickListener(null);
		super.onDestroy();
	}
	
	/**
	 * Both "pt" and "br" point to the .br package, so a Portuguese-language device or a device in
	 * country "br" selects it. Codes such as "dk" and "gr" can only match through the country
	 * step, because openBedtime tries the country first.
	 */
	private void initLangsBedtime() {
		langs.add("ar");
		langsName.put("ar", "com.belberex.bedtime.ar");
		langs.add("pt");
		langsName.put("pt", "com.belberex.bedtime.br");
		langs.add("br");
		langsName.put("br", "com.belberex.bedtime.br");
		langs.add("de");
		langsName.put("de", "com.belberex.bedtime.de");
		langs.add("dk");
		langsName.put("dk", "com.belberex.bedtime.dk");
		langs.add("es");
		langsName.put("es", "com.belberex.bedtime.es");
		langs.add("fi");
		langsName.put("fi", "com.belberex.bedtime.fi");
		langs.add("fr");
		langsName.put("fr", "com.belberex.bedtime.fr");		
		langs.add("gr");
		langsName.put("gr", "com.belberex.bedtime.gr");		
		langs.add("it");
		langsName.put("it", "com.belberex.bedtime.it");
		langs.add("ja");
		langsName.put("ja", "com.belberex.bedtime.ja");
		langs.add("ko");
		langsName.put("ko", "com.belberex.bedtime.ko");
		langs.add("nl");
		langsName.put("nl", "com.belberex.bedtime.nl");
		langs.add("no");
		langsName.put("no", "com.belberex.bedtime.no");
		langs.add("pl");
		langsName.put("pl", "com.belberex.bedtime.pl");
		langs.add("ru");
		langsName.put("ru", "com.belberex.bedtime.ru");
		langs.add("sr");
		langsName.put("sr", "com.belberex.bedtime.sr");
		langs.add("sv");
		langsName.put("sv", "com.belberex.bedtime.sv");		
		langs.add("tr");
		langsName.put("tr", "com.belberex.bedtime.tr");		
		langs.add("zh");
		langsName.put("zh", "com.belberex.bedtime.zh");		
		langs.add("ro");
		langsName.put("ro", "com.belberex.bedtime.ro");		
	}
	
	/**
	 * Has the same "pt"/"br" pairing as the bedtime table. Locales with no key here fall back to
	 * the English Bible package.
	 */
	private void initLangsBible() {
		langsBible.add("pt");
		langsNameBible.put("pt", "com.belberex.bible.br");
		langsBible.add("br");
		langsNameBible.put("br", "com.belberex.bible.br");
		langsBible.add("es");
		langsNameBible.put("es", "com.belberex.bible.es");
		langsBible.add("fr");
		langsNameBible.put("fr", "com.belberex.bible.fr");
		langsBible.add("it");
		langsNameBible.put("it", "com.belberex.bible.it");
	}
	
}
