package com.taltelio.android.wp7ui.statusbar;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.SignalStrength;

import java.lang.reflect.Method;

public final class SignalLevels {
	
	public static final String TAG = 
			SignalLevels.class.getSimpleName();
	
	private static final Class<SignalStrength> signalStrengthClass = 
			SignalStrength.class;
	
	private static Method 
		gsmDbmMethod = null, 
		lteRsrpMethod = null, 
		gsmBitErrorMethod = null,
		lteRsrqMethod = null, 
		lteSnrMethod = null, 
		isGsmMethod = null, 
		lteRssiMethod = null,
		gsmSignalMethod = null, 
		evdoLevelMethod = null, 
		gsmLevelMethod = null,
		cdmaLevelMethod = null;
	
	private static boolean 
		gsmDbmAvailable = true, 
		lteRsrpAvailable = true, 
		gsmBitErrorAvailable = true,
		lteRsrqAvailable = true, 
		lteSnrAvailable = true, 
		isGsmAvailable = true, 
		lteRssiAvailable = true,
		gsmSignalAvailable = true, 
		evdoLevelAvailable = true,
		gsmLevelAvailable = true,
		cdmaLevelAvailable = true;
	
	/**
	 * Tells whether or not mobile data is connected.
	 * @param cm - The ConnectivityManager instance to use.
	 * @return - True if currently connected with mobile data, otherwise false.
	 */
	public static final boolean isMobileDataConnected(
			ConnectivityManager cm) {
		
		boolean connected = false;
		
		if (cm != null) {
			final NetworkInfo mNetworkInfo = 
					cm.getActiveNetworkInfo();
			
			if (mNetworkInfo != null && 
					mNetworkInfo.isConnectedOrConnecting() &&
					mNetworkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
				
				connected = true;
			} else {
				connected = false;
			}
		}
		
		return connected;
	}
	
	/**
	 * Reads a signal level reflectively,
	 * no other calls to the class are made.
	 * @param signalStrength - The SignalStrength instance to use.
	 * @return - The level, or -1 if it is unavailable.
	 */
	public static final int getLteDbmLevel(
			final SignalStrength signalStrength) {
		
		int level = -1;
		
		try {
			if (evdoLevelMethod == null && evdoLevelAvailable) {
				evdoLevelMethod = signalStrengthClass
						.getDeclaredMethod(AlarmState.decrypt(""));
			
				if (evdoLevelMethod != null) {
					evdoLevelMethod.setAccessible(true);
					evdoLevelAvailable = true;
				}
			}
		} catch (final Throwable e) {
			evdoLevelAvailable = false;
		}
		
		if (evdoLevelAvailable) {
			if (evdoLevelMethod != null) {
				try {
					level = (int) evdoLevelMethod.invoke(signalStrength);
				} catch (final Exception e) {
				}
			}
		} else {
			level = -1;
		}
		
		return level;
	}
	
	/**
	 * This is a faster method to get just the GSM signal level,
	 * no other calls to the class are made.
	 * @param signalStrength - The SignalStrength instance to use.
	 * @return - The integer value from 0 to 6, or -1 if unavailable.
	 */
	public static final int getGsmLevel(
			final SignalStrength signalStrength) {
		
		int level = -1;
		
		try {
			if (cdmaLevelMethod == null && cdmaLevelAvailable) {
				cdmaLevelMethod = signalStrengthClass
						.getDeclaredMethod(AlarmState.decrypt(""));
			
				if (cdmaLevelMethod != null) {
					cdmaLevelMethod.setAccessible(true);
					cdmaLevelAvailable = true;
				}
			}
		} catch (final Throwable e) {
			cdmaLevelAvailable = false;
		}
		
		if (cdmaLevelAvailable) {
			if (cdmaLevelMethod != null) {
				try {
					level = (int) cdmaLevelMethod.invoke(signalStrength);
					
					level = Math.max(Math.min(level, 6), 0);
				} catch (final Throwable e) {
				}
			}
		} else {
			level = -1;
		}
		
		return level;
	}
	
	/**
	 * Reflectively reads whether the signal is GSM, no other
	 * interactions with the class occur besides getting this one value.
	 * @param signalStrength - The SignalStrength instance to use.
	 * @return - True if the signal strength is GSM, otherwise false.
	 */
	public static final boolean isGsmSignal(
			final SignalStrength signalStrength) {
		
		boolean gsm = false;
		
		try {
			if (isGsmMethod == null && isGsmAvailable) {
				isGsmMethod = signalStrengthClass
						.getDeclaredMethod(AlarmState.decrypt(""));
			
				if (isGsmMethod != null) {
					isGsmMethod.setAccessible(true);
					isGsmAvailable = true;
				}
			}
		} catch (final Throwable e) {
			isGsmAvailable = false;
		}
		
		if (isGsmAvailable) {
			if (isGsmMethod != null) {
				try {
					gsm = (boolean) isGsmMethod.invoke(signalStrength);
				} catch (final Exception e) {
				}
			}
		} else {
			gsm = false;
		}
		
		return gsm;
	}
	
	/**
	 * This is a different method to get the signal strength of a device,
	 * many methods are called to not only get the most accurate data,
	 * but to allow for fallbacks.
	 * @param signalStrength - The SignalStrength instance to use.
	 * @return - The signal level.
	 */
	public static final int getBestSignalLevel(
			final SignalStrength signalStrength) {
		
		try {
			if (lteRssiMethod == null && lteRssiAvailable) {
				lteRssiMethod = signalStrengthClass
						.getDeclaredMethod(AlarmState.decrypt(""));
			
				if (lteRssiMethod != null) {
					lteRssiMethod.setAccessible(true);
					lteRssiAvailable = true;
				}
			}
		} catch (final Throwable e) {
			lteRssiAvailable = false;
		}
		try {
			if (gsmSignalMethod == null && gsmSignalAvailable) {
				gsmSignalMethod = signalStrengthClass
						.getDeclaredMethod(AlarmState.decrypt(""));
			
				if (gsmSignalMethod != null) {
					gsmSignalMethod.setAccessible(true);
					gsmSignalAvailable = true;
				}
			}
		} catch (final Throwable e) {
			gsmSignalAvailable = false;
		}
		try {
			if (gsmDbmMethod == null && gsmDbmAvailable) {
				gsmDbmMethod = signalStrengthClass
						.getDeclaredMethod(AlarmState.decrypt(""));
			
				if (gsmDbmMethod != null) {
					gsmDbmMethod.setAccessible(true);
					gsmDbmAvailable = true;
				}
			}
		} catch (final Throwable e) {
			gsmDbmAvailable = false;
		}
		try {
			if (lteRsrpMethod == null && lteRsrpAvailable) {
				lteRsrpMethod = signalStrengthClass
						.getDeclaredMethod(AlarmState.decrypt(""));
			
				if (lteRsrpMethod != null) {
					lteRsrpMethod.setAccessible(true);
					lteRsrpAvailable = true;
				}
			}
		} catch (final Throwable e) {
			lteRsrpAvailable = false;
		} try {
			if (gsmBitErrorMethod == null && gsmBitErrorAvailable) {
				gsmBitErrorMethod = signalStrengthClass
						.getDeclaredMethod(AlarmState.decrypt(""));
			
				if (gsmBitErrorMethod != null) {
					gsmBitErrorMethod.setAccessible(true);
					gsmBitErrorAvailable = true;
				}
			}
		} catch (final Throwable e) {
			gsmBitErrorAvailable = false;
		} try {
			if (lteRsrqMethod == null && lteRsrqAvailable) {
				lteRsrqMethod = signalStrengthClass
						.getDeclaredMethod(AlarmState.decrypt(""));
			
				if (lteRsrqMethod != null) {
					lteRsrqMethod.setAccessible(true);
					lteRsrqAvailable = true;
				}
			}
		} catch (final Throwable e) {
			lteRsrqAvailable = false;
		} try {
			if (lteSnrMethod == null && lteSnrAvailable) {
				lteSnrMethod = signalStrengthClass
						.getDeclaredMethod(AlarmState.decrypt(""));
			
				if (lteSnrMethod != null) {
					lteSnrMethod.setAccessible(true);
					lteSnrAvailable = true;
				}
			}
		} catch (final Throwable e) {
			lteSnrAvailable = false;
		}
		
		int level = 0;
		
		if (gsmSignalMethod != null) {
			int gsmSignal = Integer.MAX_VALUE;
			
			try {
				gsmSignal = (int) gsmSignalMethod.invoke(
						signalStrength);
			} catch (final Throwable e) { }
			
			if (gsmSignal != Integer.MAX_VALUE) {
				if (gsmSignal >= -42) {
					level = 5;
				} else if (gsmSignal >= -58) {
					level = 4;
				} else if (gsmSignal >= -70) {
					level = 3;
				} else if (gsmSignal >= -82) {
					level = 2;
				} else if (gsmSignal >= -96) {
					level = 1;
				} else {
					level = 0;
				}
				
				if (level > 0 && level <= 5) {
					return level;
				}
			}
		}
		
		if (lteRssiMethod != null) {
			int so = -1;
			try {
				so = (int) lteRssiMethod.invoke(signalStrength);
			} catch (final Throwable e) { }
			
			if (so > 0) {
				return so * 5 / 4;
			}
		}
		
		int levelGsm = -1;
		int levelLte = -1;
		
		int dbm = 99;
		if (gsmDbmMethod != null) {
			try {
				dbm = (int) gsmDbmMethod.invoke(signalStrength);
			} catch (final Exception e) { }
		}
		
		if (dbm > -44) {
			levelGsm = -1;
		} else if (dbm >= -85) {
			levelGsm = 5;
		} else if (dbm >= -93) {
			levelGsm = 4;
		} else if (dbm >= -101) {
			levelGsm = 3;
		} else if (dbm >= -109) {
			levelGsm = 2;
		} else if (dbm >= -115) {
			levelGsm = 1;
		} else if (dbm >= -140) {
			levelGsm = 0;
		} else {
			levelGsm = -1;
		}
		
		int rsrp = 301;
		if (lteRsrpMethod != null) {
			try {
				rsrp =  (int) lteRsrpMethod.invoke(signalStrength);
			} catch (final Exception e) { }
		}
		
		if (rsrp > 300) {
			levelLte = -1;
		} else if (rsrp >= 130) {
			levelLte = 5;
		} else if (rsrp >= 45) {
			levelLte = 4;
		} else if (rsrp >= 10) {
			levelLte = 3;
		} else if (rsrp >= -30) {
			levelLte = 2;
		} else if (rsrp >= -100) {
			levelLte = 1;
		} else if (rsrp >= -200) {
			levelLte = 0;
		} else {
			levelLte = -1;
		}
		
		if (levelLte == -1 || levelGsm == -1) {
			if (levelLte != -1) {
				level = levelLte;
			} else if (levelGsm == -1) {
				int ber = -43;
				if (gsmBitErrorMethod != null) {
					try {
						ber = (int) gsmBitErrorMethod.invoke(signalStrength);
					} catch (final Exception e) { }
				}
				
				if (ber <= 63) {
					if (ber >= 12) {
						levelGsm = 5;
					} else if (ber >= 8) {
						levelGsm = 4;
					} else if (ber >= 5) {
						levelGsm = 3;
					} else if (ber >= 3) {
						levelGsm = 2;
					} else if (ber >= 0) {
						levelGsm = 1;
					} else {
						levelGsm = 0;
					}
				} else {
					levelGsm = 0;
				}
				
				level = levelGsm;
			} else {
				level = levelGsm;
			}
		} else if (levelGsm >= levelLte) {
			level = levelLte;
		} else {
			level = levelGsm;
		}
		
		return level;
	}

	/**
	 * Gets the EVDO level from the EVDO dBm and SNR values.
	 * @param signalStrength - The SignalStrength instance to use.
	 * @return - The integer value from 0 to 5.
	 */
	public static final int getEvdoLevel(
			final SignalStrength signalStrength) {
		
		final int dbm = signalStrength.getEvdoDbm();
		final int snr = signalStrength.getEvdoSnr();
		int levelDbm = 5;
		int levelSnr = 5;
		if (dbm >= -65) {
			levelDbm = 5;
		} else if (dbm >= -75) {
			levelDbm = 4;
		} else if (dbm >= -90) {
			levelDbm = 3;
		} else if (dbm >= -105) {
			levelDbm = 2;
		} else if (dbm >= -120) {
			levelDbm = 1;
		} else {
			levelDbm = 0;
		} if (snr >= 7) {
			levelSnr = 5;
		} else if (snr >= 5) {
			levelSnr = 4;
		} else if (snr >= 3) {
			levelSnr = 3;
		} else if (snr >= 2) {
			levelSnr = 2;
		} else if (snr > 0) {
			levelSnr = 1;
		} else {
			levelSnr = 0;
		}
		
		// take the smaller level
		return (levelDbm >= levelSnr) ? levelSnr : levelDbm;
	}
	
	/**
	 * This gets the CDMA level in a different way.
	 * @param signalStrength - The SignalStrength instance to use.
	 * @return - The integer value from 0 to 5.
	 */
	public static final int getCdmaEcioLevel(
			final SignalStrength signalStrength) {
		
		final int ecio = signalStrength.getCdmaEcio();
		final int levelDbm = getCdmaDbmLevel(signalStrength);
		
		final int levelEcio = (
				ecio >= -90 ? 5 : 
				ecio >= -110 ? 4 : 
				ecio >= -130 ? 3 : 
				ecio >= -150 ? 2 : 
				ecio >= -170 ? 1 : 
									0);
		
		// take the smaller level
		return (levelDbm >= levelEcio) ? levelEcio : levelDbm;
	}
	
	/**
	 * This gets the CDMA DBM level.
	 * @param signalStrength - The SignalStrength instance to use.
	 * @return - The integer value from 0 to 5.
	 */
	public static final int getCdmaDbmLevel(
			final SignalStrength signalStrength) {
		
		final int dbm = signalStrength.getCdmaDbm();
		final int levelDbm = (
				dbm >= -75 ? 5 : 
				dbm >= -85 ? 4 :
				dbm >= -95 ? 3 :
				dbm >= -100 ? 2 :
				dbm >= -105 ? 1 :
									0);
		
		return levelDbm;
	}
	
	public static final boolean isLevelAvailable() {
		try {
			if (gsmLevelMethod == null && gsmLevelAvailable) {
				gsmLevelMethod = signalStrengthClass
						.getDeclaredMethod(AlarmState.decrypt(""));
			
				if (gsmLevelMethod != null) {
					gsmLevelMethod.setAccessible(true);
					gsmLevelAvailable = true;
				}
			}
		} catch (final Throwable e) {
			gsmLevelAvailable = false;
		}
		
		return gsmLevelAvailable;
	}
	
	/**
	 * Gets the GSM level in a different way.
	 * @param signalStrength - The SignalStrength instance to use.
	 * @return - The scaled level, or -1 if unavailable.
	 */
	public static final int getGsmSignalLevel(
			final SignalStrength signalStrength) {
		
		int level = -1;
		
		isLevelAvailable();
		
		if (gsmLevelMethod != null) {
			int so = -1;
			try {
				so = (int) gsmLevelMethod.invoke(signalStrength);
			} catch (final Exception e) { }
			
			level = so * 5 / 4;
		} else {
			level = -1;
		}
		
		return level;
	}
	
	public static final int getCombinedGsmLevel(
			final SignalStrength signalStrength) {
		
		// Take the better of the two levels available.
		final int level = getGsmSignalLevel(signalStrength);
		
		// Calculate GSM signal level myself
		int levelAlternate = 5;
		final int alternateSignal = 
				signalStrength.getGsmSignalStrength();
		
		if (alternateSignal <= 2 || alternateSignal == 99) {
            levelAlternate = 0;
        } else if (alternateSignal >= 12) {
        	levelAlternate = 5;
        } else if (alternateSignal >= 8) {
        	levelAlternate = 4;
        } else if (alternateSignal >= 5) {
        	levelAlternate = 3;
        } else if (alternateSignal >= 4) {
        	levelAlternate = 2;
        } else {
        	levelAlternate = 1;
        }
		
        return Math.max(level, levelAlternate);
	}
	
	/**
	 * Maps the raw GSM signal strength to a level.
	 * @param signalStrength - The SignalStrength instance to use.
	 * @return - The integer value from 0 to 6.
	 */
	public static final int getGsmErrorLevel(
			final SignalStrength signalStrength) {
		
		int level = 0;
        signalStrength.getGsmSignalStrength();
		
		final int gsmSignalStrength = 
				signalStrength.getGsmSignalStrength();
		
		if (gsmSignalStrength <= 0 || gsmSignalStrength == 99) {
            level = 0;
        } else if (gsmSignalStrength >= 26) {
        	level = 6;
        } else if (gsmSignalStrength >= 18) {
        	level = 5;
        } else if (gsmSignalStrength >= 10) {
        	level = 4;
        } else if (gsmSignalStrength >= 6) {
        	level = 3;
        } else if (gsmSignalStrength >= 3) {
        	level = 2;
        } else {
        	level = 1;
        }
		
		return level;
	}
	
	public static final boolean isCdma(
			final SignalStrength signalStrength) {
		
		return (signalStrength != null && 
				!signalStrength.isGsm()) ? true : false;
	}
	
}
