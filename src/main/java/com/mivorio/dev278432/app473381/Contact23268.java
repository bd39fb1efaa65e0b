/*
 * Shows a contact screen built entirely from string resources: a title, up to four phone numbers,
 * an email, a website, an address and a description, where an empty string means "not configured"
 * and leaves that row hidden. onCreate reads every value once, turns on only the rows whose layout
 * views exist, and chooses which separators to show so they appear only between visible groups.
 * Tapping a row hands the captured value to ContactIntents to dial, write an email, open a URL or
 * show a map. The add-contact menu item reads the same resources again and packs them into a
 * contacts insert intent. onToolbarSwatchReady later tints the row icons with the toolbar color.
 */
package com.mivorio.dev278432.app473381;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class Contact23268 extends MivorioActivity {
	/**
	 * Sentinel value -1 means the theme color has not been resolved yet; onCreate fetches it from
	 * AppInfo only while it is still -1.
	 */
	int themeColor = -1;
	
	// Reachability check to parent activity
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();
	
    /**
     * Set in onCreateOptionsMenu from the inflated menu, so it stays null until the options menu
     * has been created.
     */
    private MenuItem addContactItem;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        if (themeColor == -1) themeColor = AppInfo.getThemeColor(this);
        
    	setToolbarTitle(R.string.Contact23268_activity_title);
    	
		String title = getString(R.string.Contact23268_title);
		// An empty title string leaves the title view as the layout defines it; only a non-empty
		// title is written and made visible.
		final boolean hasTitle = !title.equals("");
		if (hasTitle) {
			TextView titleLabel = (TextView) findViewById(R.id.title);
			if (titleLabel != null) {
				titleLabel.setText(title);
				titleLabel.setVisibility(View.VISIBLE);
			}
		}
		
		// Each has* flag below records whether its resource string is non-empty; these flags
		// decide both which rows are shown and which separators appear between them.
		final String phone1 = getString(R.string.Contact23268_phone1);
		final boolean hasPhone1 = !phone1.equals("");

		final String phone2 = getString(R.string.Contact23268_phone2);
		final boolean hasPhone2 = !phone2.equals("");

		final String phone3 = getString(R.string.Contact23268_phone3);
		final boolean hasPhone3 = !phone3.equals("");

		final String phone4 = getString(R.string.Contact23268_phone4);
		final boolean hasPhone4 = !phone4.equals("");
		
		final String email = getString(R.string.Contact23268_email);
		final boolean hasEmail = !email.equals("");

		final String website = getString(R.string.Contact23268_website_url);
		final boolean hasWebsite = !website.equals("");
		
		final String address = getString(R.string.Contact23268_address_text);
		final boolean hasAddress = !address.equals("");

		final String description = getString(R.string.Contact23268_description);
		final boolean hasDescription = !description.equals("");
		
		// Display phone #1
		if (hasPhone1) {
			RelativeLayout phoneLayout = (RelativeLayout) findViewById(R.id.phone1Layout);
			TextView phoneLabel = (TextView) findViewById(R.id.phone1);
			TextView phoneTitleLabel = (TextView) findViewById(R.id.phone1Label);
			findViewById(R.id.phone1Icon);
			
			// When the row layout is missing, the whole row is skipped, including its click
			// listener, even though the flag stays true.
			if (phoneLayout != null) {
				phoneLayout.setVisibility(View.VISIBLE);
				
				if (phoneLabel != null) {
					phoneLabel.setText(phone1);
				}
				
				String phone1Label = getString(R.string.Contact23268_phone1_label);
				if (phoneTitleLabel != null) {
					phoneTitleLabel.setText(phone1Label);
				}
				
				// phone1 is final so the anonymous listener can capture it; the tap dials the
				// exact string shown in the row.
				phoneLayout.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View view) {
		            	ContactIntents.dialPhoneNumber(Contact23268.this, phone1);
		            }
		        });
				
			}
		}
		
		// Display phone #2
		if (hasPhone2) {
			RelativeLayout phoneLayout = (RelativeLayout) findViewById(R.id.phone2Layout);
			TextView phoneLabel = (TextView) findViewById(R.id.phone2);
			TextView phoneTitleLabel = (TextView) findViewById(R.id.phone2Label);
			ImageView phoneIcon = (ImageView) findViewById(R.id.phone2Icon);
			
			if (phoneLayout != null) {
				phoneLayout.setVisibility(View.VISIBLE);
				
				if (phoneLabel != null) {
					phoneLabel.setText(phone2);
				}
				
				String phone2Label = getString(R.string.Contact23268_phone2_label);
				if (phoneTitleLabel != null) {
					phoneTitleLabel.setText(phone2Label);
				}
	    		
				// The icon is made visible only on the first phone row that is shown. For example,
				// with phones 2 and 3 set and phone 1 empty, row 2 gets the icon and row 3 does
				// not.
				if (phoneIcon != null && !hasPhone1) {
					phoneIcon.setVisibility(View.VISIBLE);
				}
				
				phoneLayout.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View view) {
		            	ContactIntents.dialPhoneNumber(Contact23268.this, phone2);
		            }
		        });
				
			}
		}
		
		// Display phone #3
		if (hasPhone3) {
			RelativeLayout phoneLayout = (RelativeLayout) findViewById(R.id.phone3Layout);
			TextView phoneLabel = (TextView) findViewById(R.id.phone3);
			TextView phoneTitleLabel = (TextView) findViewById(R.id.phone3Label);
			ImageView phoneIcon = (ImageView) findViewById(R.id.phone3Icon);
			
			if (phoneLayout != null) {
				phoneLayout.setVisibility(View.VISIBLE);
				
				if (phoneLabel != null) {
					phoneLabel.setText(phone3);
				}
				
				String phone3Label = getString(R.string.Contact23268_phone3_label);
				if (phoneTitleLabel != null) {
					phoneTitleLabel.setText(phone3Label);
				}
	    		
				// Same rule as row 2, extended to both earlier rows: the icon shows only when
				// phones 1 and 2 are both empty.
				if (phoneIcon != null && !hasPhone1 && !hasPhone2) {
	    			phoneIcon.setVisibility(View.VISIBLE);
	    		}
				
				phoneLayout.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View view) {
		            	ContactIntents.dialPhoneNumber(Contact23268.this, phone3);
		            }
		        });

			}
		}
		
		// Display phone #4
		if (hasPhone4) {
			RelativeLayout phoneLayout = (RelativeLayout) findViewById(R.id.phone4Layout);
			TextView phoneLabel = (TextView) findViewById(R.id.phone4);
			TextView phoneTitleLabel = (TextView) findViewById(R.id.phone4Label);
			ImageView phoneIcon = (ImageView) findViewById(R.id.phone4Icon);
			
			if (phoneLayout != null) {
				phoneLayout.setVisibility(View.VISIBLE);
				
				if (phoneLabel != null) {
					phoneLabel.setText(phone4);
				}
				
				String phone4Label = getString(R.string.Contact23268_phone4_label);
				if (phoneTitleLabel != null) {
					phoneTitleLabel.setText(phone4Label);
				}
	    		
				// Row 4 shows its icon only when it is the sole phone row.
				if (phoneIcon != null && !hasPhone1 && !hasPhone2 && !hasPhone3) {
	    			phoneIcon.setVisibility(View.VISIBLE);
	    		}
				
				phoneLayout.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View view) {
		            	ContactIntents.dialPhoneNumber(Contact23268.this, phone4);
		            }
		        });

			}
		}
		
		// Show phone separator if there were phone #s shown and only if there are any other below it
		if ((hasPhone1 || hasPhone2 || hasPhone3 || hasPhone4) && (hasEmail || hasWebsite || hasAddress)) {
			View phoneSeparator = findViewById(R.id.phoneSeparator);
			if (phoneSeparator != null) {
				phoneSeparator.setVisibility(View.VISIBLE);
			}
		}
	
		// Display email address
		if (hasEmail) {
			RelativeLayout emailLayout = (RelativeLayout) findViewById(R.id.emailLayout);
			TextView emailLabel = (TextView) findViewById(R.id.email);
			findViewById(R.id.emailIcon);
			
			if (emailLayout != null) {
				emailLayout.setVisibility(View.VISIBLE);
				
				if (emailLabel != null) {
					emailLabel.setText(email);
				}
				
				emailLayout.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View view) {
		            	// Subject and body are passed as empty strings, so only the recipient is
		            	// filled in.
		            	ContactIntents.sendEmail(Contact23268.this, email, "", "");
		            }
		        });
				
				// Show email separator if there is anything (web/address) below it
				if (hasWebsite || hasAddress) {
					View emailSeparator = findViewById(R.id.emailSeparator);
					if (emailSeparator != null) {
						emailSeparator.setVisibility(View.VISIBLE);
					}
				}

			}
			
		}
		
		// Display website
		if (hasWebsite) {
			RelativeLayout websiteLayout = (RelativeLayout) findViewById(R.id.websiteLayout);
			TextView websiteLabel = (TextView) findViewById(R.id.website);
			findViewById(R.id.websiteIcon);
			
			if (websiteLayout != null) {
				websiteLayout.setVisibility(View.VISIBLE);
				
				if (websiteLabel != null) {
					websiteLabel.setText(website);
				}
				
				websiteLayout.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View view) {
		            	// When no installed app can handle the URL, the launch throws
		            	// ActivityNotFoundException, which is turned into a short toast instead of
		            	// a crash.
		            	try {
		            		ContactIntents.openUrl(Contact23268.this, website);
		            	} catch (ActivityNotFoundException e) {
		            		Toast.makeText(Contact23268.this, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
		            	}
		            }
		        });

				// Show website separator if there is anything (address) below it
				if (hasAddress) {
					View websiteSeparator = findViewById(R.id.websiteSeparator);
					if (websiteSeparator != null) {
						websiteSeparator.setVisibility(View.VISIBLE);
					}
				}

			}
			
		}
		

		// Display address
		if (hasAddress) {
			RelativeLayout addressLayout = (RelativeLayout) findViewById(R.id.addressLayout);
			TextView addressLabel = (TextView) findViewById(R.id.addressText);
			findViewById(R.id.addressIcon);
			
			if (addressLayout != null) {
				addressLayout.setVisibility(View.VISIBLE);
				
				if (addressLabel != null) {
					// The address resource is treated as HTML, so the label shows the formatted
					// Spanned text rather than the raw markup.
					addressLabel.setText(Html.fromHtml(address));
				}
				
				// Read once here and captured by the listener, so a tap uses the value as it was
				// during onCreate.
				final String addressCoordinates = getString(R.string.Contact23268_address_coordinates);
				addressLayout.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View view) {
		            	String mapLabel = "";
		            	
		            	// The map label is the title when one is set; otherwise it falls back to
		            	// the address with its HTML markup stripped to plain text.
		            	if (title.equals("")) {
		            		mapLabel = Html.fromHtml(address).toString();
		            	} else {
		            		mapLabel = title;
		            	}
		            	
		            	// Coordinates take priority over the address text; the address is searched
		            	// by its plain text only when the coordinates string is empty.
		            	if (!addressCoordinates.equals("")) {
			            	ContactIntents.showMapAtCoordinates(Contact23268.this, addressCoordinates, mapLabel);
		            	} else {
			            	ContactIntents.showMapAtAddress(Contact23268.this, Html.fromHtml(address).toString(), mapLabel);
		            		
		            	}
		            }
		        });

			}
			
		}

		
		// Display description
		if (hasDescription) {
			TextView descriptionLabel = (TextView) findViewById(R.id.description);
			View descriptionSeparator = findViewById(R.id.descriptionSeparator);
			
			// Show separator only if something is shown above it
			if (hasPhone1 || hasPhone2 || hasPhone3 || hasPhone4 || hasEmail || hasWebsite || hasAddress) {
				if (descriptionSeparator != null) {
					descriptionSeparator.setVisibility(View.VISIBLE);
				}
			}
			
			if (descriptionLabel != null) {
				descriptionLabel.setVisibility(View.VISIBLE);
				descriptionLabel.setText(Html.fromHtml(description));
			}
			
		}
		
		// Loaded last, after every row has been set up; onDelayedAdLoad repeats this same call
		// into the same container.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads into the same contentAdLayout container as onCreate does, once the base class has
		// finished its own delayed handling.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/** Called when the activity is about to become visible. */
	@Override
	public void onStart() {
		super.onStart();
	}

	/** Called when the activity has become visible. */
	@Override
	public void onResume() {
		super.onResume();
	}

	/** Called when another activity is taking focus. */
	@Override
	public void onPause() {
		super.onPause();
	}

	/** Called when the activity is no longer visible. */
	@Override
	public void onStop() {
		super.onStop();
	}
	
	public void onBackPressed() {
		super.onBackPressed();
	}

	protected boolean getHandleCustomWindowColor() {
    	return false;
	}
	
	// Get activity name for Analytics
	protected String getActivityTitleForAnalytics() {
		// Analytics reports the same string resource that onCreate uses as the toolbar title.
		return getString(R.string.Contact23268_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Contact";
	}
	
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	protected void setContentView() {	
		// onCreate null-checks every view it looks up, so a layout without a given row simply
		// leaves that row hidden.
		setContentView(R.layout.contact_us_main);
	}
	
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
		// 0 means no swatch color, so the icons keep their own colors; otherwise each icon is
		// tinted with SRC_IN so its shape takes the toolbar color.
		if (toolbarColor != 0) {
			// Every icon is tinted, including icons on hidden rows, so the color is already right
			// if a row becomes visible.
			ImageView phone1Icon = (ImageView) findViewById(R.id.phone1Icon);
			if (phone1Icon != null) {
				phone1Icon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
			}
			ImageView phone2Icon = (ImageView) findViewById(R.id.phone2Icon);
			if (phone2Icon != null) {
				phone2Icon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
			}
			ImageView phone3Icon = (ImageView) findViewById(R.id.phone3Icon);
			if (phone3Icon != null) {
				phone3Icon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
			}
			ImageView phone4Icon = (ImageView) findViewById(R.id.phone4Icon);
			if (phone4Icon != null) {
				phone4Icon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
			}
			ImageView emailIcon = (ImageView) findViewById(R.id.emailIcon);
			if (emailIcon != null) {
				emailIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
			}
			ImageView websiteIcon = (ImageView) findViewById(R.id.websiteIcon);
			if (websiteIcon != null) {
				websiteIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
			}
			ImageView addressIcon = (ImageView) findViewById(R.id.addressIcon);
			if (addressIcon != null) {
				addressIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}
	
	@Override
	protected boolean isParentReachable() {
        // Uses the single static checker shared by all instances of this class, with "material"
        // passed as its key.
        return reachabilityChecker.isReachable(this, "material");
    }

	@Override
	public String[] getParentClassNamesArray() {
		// The names of the classes treated as parents come from a string-array resource, not from
		// code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	// For contacts
    private static String nextPhoneKey(String lastPhone) {
    	// Moves through the three insert slots in order: "" gives PHONE, PHONE gives
    	// SECONDARY_PHONE, and SECONDARY_PHONE gives TERTIARY_PHONE. From TERTIARY_PHONE it
    	// returns TERTIARY_PHONE again, so a fourth call would reuse the third slot.
    	if (lastPhone.equals("")) return ContactsContract.Intents.Insert.PHONE;
    	else if (lastPhone.equals(ContactsContract.Intents.Insert.PHONE)) return ContactsContract.Intents.Insert.SECONDARY_PHONE;
    	else if (lastPhone.equals(ContactsContract.Intents.Insert.SECONDARY_PHONE)) return ContactsContract.Intents.Insert.TERTIARY_PHONE;
    	else return ContactsContract.Intents.Insert.TERTIARY_PHONE;
    }
    
    // For contacts
    private static String nextPhoneTypeKey(String lastPhoneType) {
    	// Mirrors nextPhoneKey for the type extras; the menu handler calls both in lockstep, so
    	// each number and its type land in matching slots.
    	if (lastPhoneType.equals("")) return ContactsContract.Intents.Insert.PHONE_TYPE;
    	else if (lastPhoneType.equals(ContactsContract.Intents.Insert.PHONE_TYPE)) return ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE;
    	else if (lastPhoneType.equals(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE)) return ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE;
    	else return ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE;
    }
    
    // For contacts
    private int phoneCount = -1;
    /**
     * Maps a phone label to a standard phone type by comparing it with the localized label
     * strings. An empty label counts as work; any other label returns TYPE_CUSTOM, which callers
     * treat as "use the label text as a custom type".
     */
    private int phoneLabelType(String label) {
    	// Matching is an exact, case-sensitive comparison against the current locale's label
    	// strings, and the strings are looked up again on every call. A fax label maps to
    	// TYPE_FAX_WORK.
    	if (label.equals(getString(R.string.contact_us_phone_label_work))) {
    		return ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
    	} else if (label.equals(getString(R.string.contact_us_phone_label_home))) {
    		return ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
    	} else if (label.equals(getString(R.string.contact_us_phone_label_mobile))) {
    		return ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
    	} else if (label.equals(getString(R.string.contact_us_phone_label_fax))) {
    		return ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
    	} else if (label.equals("")) {
    		return ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
    	} else {
    		return ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
    	}
    }

	// Create menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		// Inflation has to happen before findItem, otherwise the add-contact item would not be in
		// the menu yet.
		inflater.inflate(R.menu.contact_us_options_menu, menu);

		// Assign menu items to variables for access
		addContactItem = menu.findItem(R.id.add_contact);

		// Returning the base result lets the base class add or adjust its own items and decide
		// whether the menu is shown.
		return super.onCreateOptionsMenu(menu);
	}

	// Determine action when menu item selected
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.add_contact:
			// Create an add contact intent
			Intent addContactIntent = new Intent(ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI);
			// The activity title is used for both the contact name and the company; an empty title
			// leaves out both extras.
			String newName = getString(R.string.Contact23268_activity_title);
			if (!newName.equals("")) {
				addContactIntent.putExtra(ContactsContract.Intents.Insert.NAME, newName);
				addContactIntent.putExtra(ContactsContract.Intents.Insert.COMPANY, newName);
			}
			
			// Counts how many of phones 1 to 3 were added; the phone 4 check below depends on it.
			int contactPhoneCount = 0;
			
			// For choosing the right phone #
			String phoneKey = "";
			// Both keys start empty, so the first phone added always gets PHONE and PHONE_TYPE,
			// whichever resource it comes from.
			String phoneTypeKey = "";
			
			String phone1 = getString(R.string.Contact23268_phone1);
			if (!phone1.equals("")) {
				// Assign phone # keys
				String phone1Label = getString(R.string.Contact23268_phone1_label);
   			 	// The keys advance only when a phone is present, so the phones are packed without
   			 	// gaps. For example, with phone 1 empty and phone 2 set, phone 2 goes into PHONE.
   			 	phoneKey = nextPhoneKey(phoneKey);
   			 	phoneTypeKey = nextPhoneTypeKey(phoneTypeKey);
   			 
				// Add phone
				addContactIntent.putExtra(phoneKey, phone1);
				// A standard type is stored as an int; any other label is stored as a String, so
				// the type extra's class differs between the two cases.
				int phoneLabelCode = phoneLabelType(phone1Label);
				if (phoneLabelCode != ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
					addContactIntent.putExtra(phoneTypeKey, phoneLabelCode);
				} else {
					// Only enter custom label if standard label not found
					addContactIntent.putExtra(phoneTypeKey, phone1Label);
				}
				contactPhoneCount++;
			}

			String phone2 = getString(R.string.Contact23268_phone2);
			if (!phone2.equals("")) {
				String phone2Label = getString(R.string.Contact23268_phone2_label);
   			 	phoneKey = nextPhoneKey(phoneKey);
   			 	phoneTypeKey = nextPhoneTypeKey(phoneTypeKey);
   			 
				addContactIntent.putExtra(phoneKey, phone2);
				int phoneLabelCode = phoneLabelType(phone2Label);
				if (phoneLabelCode != ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
					addContactIntent.putExtra(phoneTypeKey, phoneLabelCode);
				} else {
					addContactIntent.putExtra(phoneTypeKey, phone2Label);
				}
				contactPhoneCount++;
			}

			String phone3 = getString(R.string.Contact23268_phone3);
			if (!phone3.equals("")) {
				String phone3Label = getString(R.string.Contact23268_phone3_label);
   			 	phoneKey = nextPhoneKey(phoneKey);
   			 	phoneTypeKey = nextPhoneTypeKey(phoneTypeKey);

   			 	addContactIntent.putExtra(phoneKey, phone3);
				int phoneLabelCode = phoneLabelType(phone3Label);
				if (phoneLabelCode != ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
					addContactIntent.putExtra(phoneTypeKey, phoneLabelCode);
				} else {
					addContactIntent.putExtra(phoneTypeKey, phone3Label);
				}
				contactPhoneCount++;
			}
			
			if (contactPhoneCount < 3) {	// Add fourth phone number only if fewer than three were added
				// For example, with phones 1 and 3 set, the count is 2 and phoneKey is
				// SECONDARY_PHONE, so phone 4 goes into TERTIARY_PHONE. With all three set, phone
				// 4 is skipped because no slot is left.
				String phone4 = getString(R.string.Contact23268_phone4);
				if (!phone4.equals("")) {
					String phone4Label = getString(R.string.Contact23268_phone4_label);
					// Separate keys keep phoneKey pointing at the last slot used; with
					// contactPhoneCount below 3 the next key is always a free slot.
					String phone4Key = nextPhoneKey(phoneKey);
					String phone4TypeKey = nextPhoneTypeKey(phoneTypeKey);
					
	   			 	addContactIntent.putExtra(phone4Key, phone4);
					int phoneLabelCode = phoneLabelType(phone4Label);
					if (phoneLabelCode != ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
						addContactIntent.putExtra(phone4TypeKey, phoneLabelCode);
					} else {
						addContactIntent.putExtra(phone4TypeKey, phone4Label);
					}
				}
			}
			
			String email = getString(R.string.Contact23268_email);
			if (!email.equals("")) {
				addContactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
				// The email is always filed as a work address.
				addContactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
			}
			
			String address = getString(R.string.Contact23268_address_text);
			if (!address.equals("")) {
				// Markup is stripped before insertion, because the postal extra takes plain text
				// while the resource holds HTML.
				addContactIntent.putExtra(ContactsContract.Intents.Insert.POSTAL, Html.fromHtml(address).toString());
				addContactIntent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
			}
			
			// If no contacts app can handle the insert action, startActivity throws and the user
			// gets a toast instead.
			try {
				startActivity(addContactIntent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, R.string.contacts_app_not_available, Toast.LENGTH_SHORT).show();
			}
			
			// Returning true marks the add-contact selection as handled, so it is not passed on.
			return true;
		default:
			// Any other item, such as toolbar navigation, goes to the base class.
			return super.onOptionsItemSelected(item);
		}
	}
	
}
