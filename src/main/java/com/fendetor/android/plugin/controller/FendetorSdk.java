/*
 * Static facade that forwards each call to one lazily created SdkBase held by a singleton, and
 * turns its checked exceptions into log entries, error dialogs and return codes. initialize must
 * run first: it stores the Context through getInstance(Context), picks a server host from the
 * environment number and sets the analytics mode, and later calls read that Context back from sdk
 * to show dialogs. The debit methods wrap the caller's SdkResponseHandler<Boolean> in a handler
 * for Tuple<Boolean, TxnStatus>. That wrapper records analytics and shows error dialogs, then
 * passes the caller only the boolean half. The balance and limit queries hand the caller's handler
 * straight through and return the status the SdkBase reports, or -1 when an exception is caught.
 */
package com.fendetor.android.plugin.controller;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.fendetor.android.plugin.R;
import com.fendetor.android.plugin.Tuple;
import com.fendetor.android.plugin.Tuple4;
import com.fendetor.android.plugin.analytics.FendetorAnalytics;
import com.fendetor.android.plugin.model.InvalidCredentialsException;
import com.fendetor.android.plugin.model.NotInitializedException;
import com.fendetor.android.plugin.model.StoredSettings;
import com.fendetor.android.plugin.model.TxnStatus;
import com.fendetor.android.plugin.ui.Fendetor;

import java.util.Date;
import java.util.Hashtable;

/**
 * 
 * FendetorSdk provides an interface to the Fendetor APIs and various UI elements.
 *
 */
public final class FendetorSdk {

	private static final String INTEGRATION_HOST = "https://integ.api.itav.io";
	private static final String PRODUCTION_HOST = "https://api.itav.io";
	private static final String STAGING_HOST = "https://staging.api.itav.io";
	
	/**
	 * Single shared instance, created by getInstance on first use and not replaced afterwards.
	 */
	private static FendetorSdk instance = null;
	
	/**
	 * Backing implementation that every public method reaches; it also holds the Context used for
	 * dialogs and analytics.
	 */
	private SdkBase sdk;
	
	/**
	 * The outcome of sdk.authenticate reaches the caller only through _responseHandler. A
	 * NotInitializedException is logged, and shown as a dialog when a Context has been stored.
	 */
	public static boolean authenticate(String emailAddress, String pin, final SdkResponseHandler<Boolean> _responseHandler) {
		try {
			getInstance().sdk.authenticate(emailAddress, pin, _responseHandler);
		} catch (NotInitializedException e) {
			Log.e("FendetorSDK", "authenticate", e);
	    	Context context = getInstance().sdk.getContext();
	    	if(context != null) {
	    		Fendetor.ShowOkDialog(context, context.getResources().getString(R.string.error_hasnotinit));
	    	}
		}
		
		// This is false on every path, including after a successful delegate call, so only the
		// handler carries the result.
		return false;
	}
	
	/**
	 * Calls the Fendetor api to cancel an ongoing transaction.
	 * @param responseHandler A callback notified when the request succeeds or fails.
	 * @return Returns 0 if successful. Returns -1 if an error occurs.
	 */
	public static int cancelDebit(final SdkResponseHandler<Boolean> responseHandler) {
		// Stays 0 once the request is handed off; asynchronous failures arrive later through
		// onError, and only the two catch branches below turn this into -1.
		int result = 0;
		try {
			// The wrapper lets analytics see the cancellation before the caller's handler gets the
			// boolean half of the tuple.
			getInstance().sdk.cancelDebit(new SdkResponseHandler<Tuple<Boolean, TxnStatus>>() {
				
				@Override
				public void onSuccess(Tuple<Boolean, TxnStatus> data) {
					FendetorAnalytics.getInstance(getInstance().sdk.getContext()).cancelPurchase();
					responseHandler.onSuccess(data.getLeft());
				}
				
				@Override
				public void onError(Object data, Throwable e) {	
					if(data != null) {
						try {
							int statusCode = ((Integer)data).intValue();
						} catch(ClassCastException ce) {
							Log.e("FendetorSdk", "Unable to cast object to status code.");
						}
					}
					
					// Any failure, whatever data holds, shows the generic error dialog and is then
					// passed on unchanged to the caller.
					Context context = getInstance().sdk.getContext();
					Fendetor.ShowOkDialog(context, context.getResources().getString(R.string.error_generic));
					responseHandler.onError(data, e);	
				}
			});

		} catch(InvalidCredentialsException ice) {
			ice.printStackTrace();
	    	Context context = getInstance().sdk.getContext();
	    	Fendetor.ShowOkDialog(context, context.getResources().getString(R.string.error_invalidcredentials));			
	    	result = -1;
		} catch (NotInitializedException e) {
			e.printStackTrace();
	    	Context context = getInstance().sdk.getContext();
	    	if(context != null) {
	    		Fendetor.ShowOkDialog(context, context.getResources().getString(R.string.error_hasnotinit));
	    	}
	    	result = -1;
		}
		
		return result;
	}

	/**
	 * Same as checkForParent(false), so no get-app dialog is suggested when no email address is
	 * stored.
	 */
	public static boolean checkForParent() {
		return checkForParent(false);
	}

	/**
	 * Returns what sdk.checkForParent reports. On false it shows a dialog chosen from the stored
	 * settings, and on true it may record the account link in analytics.
	 */
	public static boolean checkForParent(boolean suggestInstall) {
		boolean result = false;
		
		try {
			result = getInstance().sdk.checkForParent(suggestInstall);
			
			Context context = getInstance().sdk.getContext();
			if(result == false) {
				DeviceStorage dev = DeviceStorage.getInstance(context);

				StoredSettings ss = dev.get();
				
				// A non-empty stored email address selects the uninstalled-app dialog for that
				// address, regardless of suggestInstall. With an empty address, the get-app dialog
				// appears only when suggestInstall is true.
				if(!"".equals(ss.getEmailAddress())) {
					Fendetor.ShowUninstalledAppDialog(context, ss.getEmailAddress());
				}
				else if(suggestInstall == true) {				
					Fendetor.ShowGetAppDialog(context);
				}
			}
			else if(getInstance().sdk.isEnabled() == true) {
				// The link is reported to analytics only when the SDK is also enabled; the
				// contract passed along is read from sdk.service.
				FendetorAnalytics.getInstance(getInstance().sdk.getContext()).linkAccount(getInstance().sdk.service.readContract());
			}
		} catch (NotInitializedException e) {
			Log.e("FendetorSDK", "checkForParent", e);
	    	Context context = getInstance().sdk.getContext();
	    	if(context != null) {
	    		Fendetor.ShowOkDialog(context, context.getResources().getString(R.string.error_hasnotinit));
	    	}
		}

		return result;
	}

	/**
	 * Same return rule as cancelDebit: 0 once the request is handed off, and -1 when an exception
	 * is caught before that.
	 */
	public static int completeDebit(final SdkResponseHandler<Boolean> responseHandler) {
		int result = 0;
		try {
			getInstance().sdk.completeDebit(new SdkResponseHandler<Tuple<Boolean, TxnStatus>>() {
				
				@Override
				public void onSuccess(Tuple<Boolean, TxnStatus> data) {
					FendetorAnalytics.getInstance(getInstance().sdk.getContext()).completePurchase();
					responseHandler.onSuccess(data.getLeft());
				}
				
				@Override
				public void onError(Object data, Throwable e) {	
					// -1 means unknown. It remains when data is null or is not an Integer, and
					// then selects the generic dialog.
					int statusCode = -1;
					if(data != null) {
						try {
							statusCode = ((Integer)data).intValue();
						} catch(ClassCastException ce) {
							Log.e("FendetorSdk", "Unable to cast object to status code.");
						}
					}
					
					Context context = getInstance().sdk.getContext();
					
					// Only -1 and 409 get a dialog; any other code, e.g. 500, shows nothing here
					// and only reaches the caller's onError.
					switch(statusCode) {
						case -1:
					    	Fendetor.ShowOkDialog(context, context.getResources().getString(R.string.error_generic));
							
							break;
						case 409:
					    	Fendetor.ShowOkDialog(context, context.getResources().getString(R.string.error_conflictintransaction));

							break;
					}
					
					responseHandler.onError(data, e);	
				}
			});

		} catch(InvalidCredentialsException ice) {
			ice.printStackTrace();
	    	Context context = getInstance().sdk.getContext();
	    	Fendetor.ShowOkDialog(context, context.getResources().getString(R.string.error_invalidcredentials));			
	    	result = -1;
		} catch (NotInitializedException e) {
			e.printStackTrace();
	    	Context context = getInstance().sdk.getContext();
	    	if(context != null) {
	    		Fendetor.ShowOkDialog(context, context.getResources().getString(R.string.error_hasnotinit));
	    	}
	    	result = -1;
		}
		
		return result;
	}

	public static int getBalance(final SdkResponseHandler<Tuple<Double, String>> _responseHandler) {
		// Stays -1 if either exception is caught; otherwise it is whatever sdk.getBalance returns.
		int statusCode = -1;
		
		try {
			statusCode = getInstance().sdk.getBalance(_responseHandler);
		} catch(InvalidCredentialsException ice) {
			ice.printStackTrace();
	    	Context context = getInstance().sdk.getContext();
	    	Fendetor.ShowOkDialog(context, context.getResources().getString(R.string.error_invalidcredentials));			
		} catch (NotInitializedException e) {
			e.printStackTrace();
	    	Context context = getInstance().sdk.getContext();
	    	if(context != null) {
	    		Fendetor.ShowOkDialog(context,context.getResources().getString(R.string.error_hasnotinit));
	    	}
		}		

		return statusCode;
	}

	/**
	 * Creates the singleton and its SdkBaseImpl on first use, so every caller can reach
	 * getInstance().sdk without a null check. The context is not set here; only initialize passes
	 * one in, through getInstance(Context), so calls before it log their error without a dialog.
	 */
	private static FendetorSdk getInstance() {
		if(instance == null) {
			instance = new FendetorSdk();
		}
		
		if(instance.sdk == null) {
			instance.sdk = new SdkBaseImpl();
		}
		
		return instance;
	}

	/**
	 * Stores the Context on the shared sdk before returning the instance. initialize is the only
	 * caller, so the stored Context stays null until initialize runs.
	 */
	private static FendetorSdk getInstance(Context context) {
		getInstance().sdk.setContext(context);
		
		return instance;
	}
	
	/**
	 * Same error handling and return rule as getBalance, delegating to sdk.getLimit.
	 */
	public static int getLimit(final SdkResponseHandler<Tuple<Double, String>> _responseHandler) {
		int statusCode = -1;
		
		try {
			statusCode = getInstance().sdk.getLimit(_responseHandler);
		} catch(InvalidCredentialsException ice) {
			ice.printStackTrace();
	    	Context context = getInstance().sdk.getContext();
	    	Fendetor.ShowOkDialog(context, context.getResources().getString(R.string.error_invalidcredentials));
		} catch (NotInitializedException e) {
			e.printStackTrace();
	    	Context context = getInstance().sdk.getContext();
	    	if(context != null) {
	    		Fendetor.ShowOkDialog(context,context.getResources().getString( R.string.error_hasnotinit));
	    	}
		}		

		return statusCode;
	}
	
	/**
	 * Same error handling as getBalance; the handler receives a Tuple4 whose parts are filled by
	 * sdk.getLimitDetails.
	 */
	public static int getLimitDetails(final SdkResponseHandler<Tuple4<Double, Double, Date, String>> _responseHandler) {
		int statusCode = -1;
		
		try {
			statusCode = getInstance().sdk.getLimitDetails(_responseHandler);
		} catch(InvalidCredentialsException ice) {
			ice.printStackTrace();
	    	Context context = getInstance().sdk.getContext();
	    	Fendetor.ShowOkDialog(context, context.getResources().getString(R.string.error_invalidcredentials));
		} catch (NotInitializedException e) {
			e.printStackTrace();
	    	Context context = getInstance().sdk.getContext();
	    	if(context != null) {
	    		Fendetor.ShowOkDialog(context,context.getResources().getString( R.string.error_hasnotinit));
	    	}
		}		

		return statusCode;
	}	

	/**
	 * The system property fendetor.host, when set, replaces the host picked by environment, so
	 * the SDK can be pointed at a server on this machine.
	 */
	private static String host(String picked) {
		return System.getProperty("fendetor.host", picked);
	}

	/**
	 * Uses environment 0, which the full overload sends to the production host.
	 */
	public static int initialize(Context context, String merchantId, String secretKey) {
		return initialize(context, merchantId, secretKey, 0);
	}

	public static int initialize(Context context, String merchantId,
			String secretKey, int environment) {
		// Analytics stays enabled because disableAnalytics is passed as false.
		return initialize(context, merchantId, secretKey, environment, false);
	}

	public static int initialize(Context context, String merchantId,
			String secretKey, int environment, Boolean disableAnalytics) {
		int result = 0;

		try {
			// Environment 1 selects staging and 2 selects integration. Any other value, including
			// 0 or a negative number, selects production, and host() may still override the
			// choice.
			switch(environment) {
			case 1:
				result = getInstance(context).sdk.initialize(host(STAGING_HOST), merchantId, secretKey);
				break;
			case 2:
				result = getInstance(context).sdk.initialize(host(INTEGRATION_HOST), merchantId, secretKey);
				break;
				
			default:
				result = getInstance(context).sdk.initialize(host(PRODUCTION_HOST), merchantId, secretKey);
				break;
			}
		} catch (InvalidCredentialsException e) {
			Log.e("FendetorSDK", "Error initializing FendetorSdk", e);
			Fendetor.ShowOkDialog(context, context.getResources().getString(R.string.error_failedtoinitialize));
			
			// The failure is reported as -1, but the analytics setup below still runs.
			result = -1;
		}
		
		// The analytics mode is set after the SDK call whatever its result, and before onLoad
		// fires, so onLoad sees the chosen mode.
		if(disableAnalytics) {
			FendetorAnalytics.setMode(FendetorAnalytics.AnalyticsMode.DISABLED);
		}
		else {
			FendetorAnalytics.setMode(FendetorAnalytics.AnalyticsMode.SEG);
		}
		// onLoad runs on every initialize call, including one whose credentials were rejected.
		FendetorAnalytics.getInstance(context).onLoad();
		
		return result;
	}

	/**
	 * Returns false both when the SDK reports disabled and when it has not been initialized, so
	 * the two cases look the same to the caller.
	 */
	public static boolean isEnabled() {
		boolean result = false;
		
		try {
			result = getInstance().sdk.isEnabled();
		} catch (NotInitializedException e) {
			Log.e("FendetorSDK", "isEnabled", e);
	    	Context context = getInstance().sdk.getContext();
			if(context != null) {
				Fendetor.ShowOkDialog(context, context.getResources().getString(R.string.error_hasnotinit));
			}
			result = false;
		}
		
		return result;
	}

	/**
	 * Passes the Context stored by initialize, which is null before that call.
	 */
	public static void showGetAppDialog() {
		Context context = getInstance().sdk.getContext();
		Fendetor.ShowGetAppDialog(context);
	}

	/**
	 * The toast appears only when sdk.isLinked is true, and it uses the activity's application
	 * context rather than the activity itself.
	 */
	public static void showProtected(Activity context) {
		if(getInstance().sdk.isLinked() == true) {
			Toast.makeText(context.getApplicationContext(), "Protected by Fendetor", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Like showGetAppDialog, this uses the Context stored by initialize rather than one from the
	 * caller.
	 */
	public static void showUninstalledAppDialog(String emailAddress) {
		Context context = getInstance().sdk.getContext();
		Fendetor.ShowUninstalledAppDialog(context, emailAddress);
	}
	
	/**
	 * Forwards the amount and currency to sdk.startDebit. The return value follows the same rule
	 * as cancelDebit, and the wrapper adds analytics and status-specific dialogs.
	 */
	public static int startDebit(final double amount, final String currencyCode, final SdkResponseHandler<Boolean> responseHandler) {		
		int result = 0;
		try {
			getInstance().sdk.startDebit(amount, currencyCode, new SdkResponseHandler<Tuple<Boolean, TxnStatus>>() {
				
				@Override
				public void onSuccess(Tuple<Boolean, TxnStatus> data) {
					// The transaction id comes from the TxnStatus half of the tuple, or is 0 when
					// that half is null.
					FendetorAnalytics.getInstance(getInstance().sdk.getContext()).startPurchase(amount, currencyCode, data.getRight() == null ? 0L : data.getRight().getTransactionId());
					responseHandler.onSuccess(data.getLeft());
				}
				
				@SuppressWarnings("unchecked")
				@Override
				public void onError(Object data, Throwable e) {	
					int statusCode = -1;
					// Error data is read as a Hashtable with a statusCode entry, and for 403 also
					// balance and currencyCode entries.
					Hashtable<String, Object> ht = (Hashtable<String, Object>)data;
					if(data != null) {
						try {
							
							statusCode = (Integer) ht.get("statusCode");
						} catch(ClassCastException ce) {
							Log.e("FendetorSDK", "Unable to cast object to status code.", e);
						}
					}
					
					Context context = getInstance().sdk.getContext();
					
					// 403 shows the insufficient-funds message with the balance formatted to two
					// decimals plus the currency, e.g. 12.5 and EUR give "12.50 EUR". 404 shows
					// the limit-not-found message, and other codes show no dialog.
					switch(statusCode) {
					case -1:
				    	Fendetor.ShowOkDialog(context, context.getResources().getString(R.string.error_generic));
						
						break;
						
					case 403:
						// onSuccess never ran for this purchase, so analytics gets a start event
						// with id 0 followed by a rejection.
						FendetorAnalytics.getInstance(getInstance().sdk.getContext()).startPurchase(amount, currencyCode, 0L);
						FendetorAnalytics.getInstance(getInstance().sdk.getContext()).rejectPurchase(true);
				    	Fendetor.ShowOkDialog(context, String.format(context.getResources().getString(R.string.error_insufficientfunds), String.format("%.2f %s", ht.get("balance"), ht.get("currencyCode"))));
						
						break;
						
					case 404:
				    	Fendetor.ShowOkDialog(context, context.getResources().getString(R.string.error_limitnotfound));
					}
					
					// Every error reaches the caller's handler with the original data and
					// throwable, after any dialog has been shown.
					responseHandler.onError(data, e);	
				}
			});
		} catch (InvalidCredentialsException e) {
			Log.e("FendetorSDK", "startDebit", e);
	    	Context context = getInstance().sdk.getContext();
	    	Fendetor.ShowOkDialog(context, context.getResources().getString(R.string.error_invalidcredentials));
			result = -1;
		} catch (NotInitializedException e) {
			Log.e("FendetorSDK", "startDebit", e);
	    	Context context = getInstance().sdk.getContext();
	    	if(context != null) {
	    		Fendetor.ShowOkDialog(context, context.getResources().getString(R.string.error_hasnotinit));
	    	}
			result = -1;
		}
		
		return result;		
	}
}
