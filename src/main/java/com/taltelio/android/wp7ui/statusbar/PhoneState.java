package com.taltelio.android.wp7ui.statusbar;

import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;

/**
 * This is a {@link Parcelable} object which can be sent across 
 * threads and processes, which contains basic phone state 
 * information such as wifi/data connection state held in constant 
 * integer identifiers based on the system constants.
 */
public final class PhoneState implements Parcelable, Cloneable
{
    public static final String TAG = PhoneState.class.getSimpleName();
    
    public final static String fieldNames[] = new String[]
    {
        AlarmState.decrypt(""),
        AlarmState.decrypt(""),
        AlarmState.decrypt(""),
        AlarmState.decrypt(""),
        AlarmState.decrypt(""),
        AlarmState.decrypt(""),
        AlarmState.decrypt(""),
        AlarmState.decrypt(""),
        AlarmState.decrypt(""),
        AlarmState.decrypt(""),
        AlarmState.decrypt(""),
        AlarmState.decrypt(""),
        AlarmState.decrypt(""),
        AlarmState.decrypt(""),
        AlarmState.decrypt(""),
        AlarmState.decrypt(""),
        AlarmState.decrypt(""),
        AlarmState.decrypt("")
    };
    
    // These are the default values for all of the fields
    // that I'm attempting to get via reflection.
    public final static int defaultValues[] = new int[fieldNames.length];
    
    // These are the actual values collected via reflection.
    public final static int telephonyConstants[] = new int[defaultValues.length];
    
    // Get the unknown value for phone state.
    public final static int unknownValue;
    
    // Initialize the unknown state with the unknown
    // value obtained via reflection...if it fails, 1 is used.
    static
    {
        int unknownConst = 1;
        
        try
        {
            // This will throw an error if the field cannot be found.
            final Field field = TelephonyManager.class.getField(AlarmState.decrypt(""));
            
            if (field != null)
            {            
                field.setAccessible(true);
                unknownConst = (Integer) field.get(null);
            }
        }
        catch (final Throwable t){}
        
        unknownValue = unknownConst; 
    }
    
    // Get the permanent state values from the Telephony Manager with reflection locked in.
    static
    {        
        for (int index = 0; index < fieldNames.length; index++)
        {
            final String fieldName = fieldNames[index];
            
            // Default value, which is set if the field value collection fails.
            telephonyConstants[index] = defaultValues[index];
            
            try
            {
                // This will throw an error if the field cannot be found.
                final Field field = TelephonyManager.class.getField(AlarmState.decrypt("") + fieldName);
                
                if (field != null)
                {
                    field.setAccessible(true);
                    telephonyConstants[index] = (Integer) field.get(null);
                }
            }
            // If the field isn't in the API, we're notified by 
            // one of these exceptions.
            catch (final NoSuchFieldError e){}
            catch (final NoSuchFieldException e){}
            // We shouldn't receive any exception, but if we do
            // the default value stays in the telephony constants.
            catch (final Throwable t)
            {
                final StringBuilder m = new StringBuilder(AlarmState.decrypt(""));
                m.append(fieldName).append(AlarmState.decrypt(""));
            }
        }
    }
    
    // Set these to the constant values for ease of access,
    // throughout the API.
    public final static int telephonyConst0 = telephonyConstants[0];
    public final static int telephonyConst1 = telephonyConstants[1];
    public final static int telephonyConst2 = telephonyConstants[2];
    public final static int telephonyConst3 = telephonyConstants[3];
    public final static int telephonyConst4 = telephonyConstants[4];
    public final static int telephonyConst5 = telephonyConstants[5];
    public final static int telephonyConst6 = telephonyConstants[6];
    public final static int telephonyConst7 = telephonyConstants[7];
    public final static int telephonyConst8 = telephonyConstants[8];
    public final static int telephonyConst9 = telephonyConstants[9];
    public final static int telephonyConst10 = telephonyConstants[10];
    public final static int telephonyConst11 = telephonyConstants[11];
    public final static int telephonyConst12 = telephonyConstants[12];
    public final static int telephonyConst13 = telephonyConstants[13];
    public final static int telephonyConst14 = telephonyConstants[14];
    public final static int telephonyConst15 = telephonyConstants[15];
    public final static int telephonyConst16 = telephonyConstants[16];
    public final static int telephonyConst17 = telephonyConstants[17];
    
    /**
     * Creator for creating new instances of this class from parcels.
     */
    public final static Parcelable.Creator<PhoneState> CREATOR = new Parcelable.Creator<PhoneState>()
    {
        @Override
        public final PhoneState createFromParcel(final Parcel pParcel)
        {
            return new PhoneState(pParcel);
        }

        @Override
        public final PhoneState[] newArray(final int pSize)
        {
            return new PhoneState[pSize];
        }
    };

    private final boolean networkRoaming;
    private final boolean callForwarding;
    private final boolean dataEnabled;
    private final boolean airplaneMode;
    
    private final int dataState;    
    private final int signalLevel;
    private final int phoneType;
    private final int simState;
    private final int networkType;
    private final int dataActivity;
    private final int callState;

    /**
     * This constructor sets the fields for the PhoneState Parcelable.
     *
     * @param pSignalLevel      The signal level of the actual network strength.
     * @param pPhoneType        The type of the phone radio.
     * @param pSimState         The state of the SIM card.
     * @param pNetworkType      The network type of the cellular connection.
     * @param pDataActivity     The direction of the data traffic.
     * @param pCallState        The state of the voice call.
     * @param pDataState        The state of the data connection (what's used as mobile data).
     * @param pNetworkRoaming   Whether or not the cellular connection is roaming.
     * @param pCallForwarding
     *      Whether or not calls are forwarded.
     * @param pIsDataEnabled
     *      Whether or not mobile data (or more generically data over the cellular
     *      connection are enabled).
     * @param pAirplaneMode     Whether or not Airplane mode is enabled.
     */
    public PhoneState(
            final int pSignalLevel,
            final int pPhoneType,
            final int pSimState,
            final int pNetworkType,
            final int pDataActivity,
            final int pCallState,
            final int pDataState,
            final boolean pNetworkRoaming,
            final boolean pCallForwarding,
            final boolean pIsDataEnabled,
            final boolean pAirplaneMode)
    {
        signalLevel = pSignalLevel;
        phoneType = pPhoneType;
        simState = pSimState;
        networkType = pNetworkType;
        dataActivity = pDataActivity;
        callState = pCallState;
        dataState = pDataState;
        networkRoaming = pNetworkRoaming;
        callForwarding = pCallForwarding;
        dataEnabled = pIsDataEnabled;
        airplaneMode = pAirplaneMode;
    }

    /**
     * Method should return either value just like it would in {@link Parcelable}. But there aren't any extra
     * values used in this Parcelable.
     *
     * @return 0
     */
    @Override
    public final int describeContents()
    {
        return 0;
    }

    /**
     * Saves the state of all the necessary values into a parcel.
     *
     * @param pParcel The parcel to write to.
     * @param pFlags Additional flags about how the object should be written. May be 0 or PARCELABLE_WRITE_RETURN_VALUE.
     */
    @Override
    public final void writeToParcel(final Parcel pParcel, final int pFlags)
    {
        pParcel.writeInt(signalLevel);
        pParcel.writeInt(phoneType);
        pParcel.writeInt(simState);
        pParcel.writeInt(networkType);
        pParcel.writeInt(dataActivity);
        pParcel.writeInt(callState);
        pParcel.writeInt(dataState);
        // The convention is a boolean is an integer: 1 => true, 0 => false
        pParcel.writeInt(networkRoaming ? 1 : 0);
        pParcel.writeInt(callForwarding ? 1 : 0);
        pParcel.writeInt(dataEnabled ? 1 : 0);
        pParcel.writeInt(airplaneMode ? 1 : 0);
    }

    /**
     * Private parcel constructor. Is meant to be used by CREATOR for creating an instance of this class.
     *
     * @param pParcel The parcel to create the contents of this class from.
     */
    private PhoneState(final Parcel pParcel)
    {
        signalLevel = pParcel.readInt();
        phoneType = pParcel.readInt();
        simState = pParcel.readInt();
        networkType = pParcel.readInt();
        dataActivity = pParcel.readInt();
        callState = pParcel.readInt();
        dataState = pParcel.readInt();
        networkRoaming = pParcel.readInt() == 1;
        callForwarding = pParcel.readInt() == 1;
        dataEnabled = pParcel.readInt() == 1;
        airplaneMode = pParcel.readInt() == 1;
    }

    /**
     * Returns whether or not airplane mode is enabled.
     * @return {@code true} if enabled, {@code false} otherwise.
     */
    public final boolean isAirplaneMode()
    {
        return airplaneMode;
    }

    /**
     * Returns the cellular connection's signal level (strength).
     * @return The signal strength as an integer.
     */
    public final int getSignalLevel()
    {
        return signalLevel;
    }

    /**
     * Returns whether or not you are roaming.
     * @return {@code true} if roaming, {@code false} otherwise.
     */
    public final boolean isNetworkRoaming()
    {
        return networkRoaming;
    }
    
    /**
     * @return Whether or not data is enabled.
     */
    public final boolean isDataEnabled()
    {
        return dataEnabled;
    }
    
    /**
     * @return The state of the call connection.
     */
    public final int getCallState()
    {
        return callState;
    }
    
    /**
     * @return The network type of the cellular connection.
     */
    public final int getNetworkType()
    {
        return networkType;
    }
    
    @Override
    public final String toString()
    {
        return getClass().getName() + "" + Integer.toHexString(hashCode());
    }
    
    @Override 
    protected final Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
    
    /**
     * Combines the state values into a hash code.
     * @return The hash code for this object.
     */
    @Override
    public final int hashCode()
    {
        int hashCode = (networkRoaming ? 1 : 0) + 8;
        
        hashCode = 31 * hashCode + networkType;
        hashCode = 31 * hashCode + phoneType;
        hashCode = 31 * hashCode + simState;
        hashCode = 31 * hashCode + signalLevel;
        hashCode = 31 * hashCode + callState;
        hashCode = 31 * hashCode + dataActivity;
        hashCode += (callForwarding ? 1 : 0);
        hashCode += (airplaneMode ? 1 : 0);
        return hashCode;
    }
    
    /**
     * Compares every state value.
     * @return {@code true} if the object passed is a PhoneState holding
     * the same values, {@code false} otherwise.
     * @param pObject   The object casted as a PhoneState object for comparison.
     */
    @Override
    public final boolean equals(final Object pObject)
    {
        // Check faster, more inexpensive situations first.
        if (this == pObject) return true;
        // Next chronologically slowest: instanceof.
        if (!(pObject instanceof PhoneState)) return false;
        final PhoneState other = (PhoneState)pObject;
        return signalLevel == other.signalLevel && phoneType == other.phoneType
                && simState == other.simState && networkType == other.networkType
                && dataActivity == other.dataActivity && callState == other.callState
                && dataState == other.dataState && networkRoaming == other.networkRoaming
                && callForwarding == other.callForwarding && dataEnabled == other.dataEnabled
                && airplaneMode == other.airplaneMode;
    }

}
