/*
 * Wraps one satellite from either the legacy GpsSatellite API or the GnssStatus API (Android N and
 * later) in one read-only shape, so callers read satellites the same way whichever source they
 * have. The two static getIterableSatellites methods turn each source into a list of wrappers, and
 * the getters return the values copied at construction.
 */
package com.dratalio.android.locationmarker;

import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.os.Build;

import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.List;

// ---------------------------------------------------------------------------------------------------------------------
public class GnssGpsSatellite
{
    private boolean mValid;
    private boolean mHasEphemeris;
    private boolean mHasAlmanac;
    private boolean mUsedInFix;

    private int     mPrn;
    private float   mSnr;
    private float   mElevation;
    private float   mAzimuth;
    private float   mCn0DbHz;
    private float   mBasebandCn0DbHz;
    private boolean mhasBasebandCn0DbHz;
    private float   mCarrierFrequencyHz;
    private boolean mhasCarrierFrequencyHz;
    private int     mConstellationType;

    /**
     * The legacy constructor leaves mCn0DbHz and mConstellationType at their default 0, so
     * getCn0DbHz and getConstellationType return 0 for satellites built from GpsSatellite.
     */
    public GnssGpsSatellite(final GpsSatellite aSatellite)
    {
        mValid = aSatellite != null;
        mHasEphemeris = aSatellite.hasEphemeris();
        mHasAlmanac   = aSatellite.hasAlmanac();
        mUsedInFix    = aSatellite.usedInFix();

        mPrn = aSatellite.getPrn();
        mSnr = aSatellite.getSnr();
        mElevation = aSatellite.getElevation();
        mAzimuth   = aSatellite.getAzimuth();
    }
//----------------------------------------------------------------------------------------------------------------------
    @RequiresApi(api = Build.VERSION_CODES.N)
    public GnssGpsSatellite(final GnssStatus aStatus, final int aIndex)
    {
        // aIndex must lie in 0 to getSatelliteCount() - 1 of the same GnssStatus.
        mValid = aStatus != null;
        mHasEphemeris = aStatus.hasEphemerisData(aIndex);
        mHasAlmanac   = aStatus.hasAlmanacData(aIndex);
        mUsedInFix    = aStatus.usedInFix(aIndex);

        // The svid from GnssStatus is stored in the same field the legacy constructor fills with
        // the PRN.
        mPrn = aStatus.getSvid(aIndex);
        // GnssStatus reports carrier-to-noise density in dB-Hz rather than SNR, so that value
        // fills mSnr as well as mCn0DbHz, letting getSnr work for both sources.
        mSnr = aStatus.getCn0DbHz(aIndex);
        mElevation = aStatus.getElevationDegrees(aIndex);
        mAzimuth   = aStatus.getAzimuthDegrees(aIndex);
        mCn0DbHz   = aStatus.getCn0DbHz(aIndex);
        mConstellationType = aStatus.getConstellationType(aIndex);
    }
    //--------------------------------------------------------------------------------------------------------
    @RequiresApi(api = Build.VERSION_CODES.N)
    public static Iterable<GnssGpsSatellite> getIterableSatellites(final GnssStatus aStatus)
    {
        List<GnssGpsSatellite> satList = new ArrayList<>();
        // One wrapper per index in GnssStatus order; a status with zero satellites yields an empty
        // list.
        for(int index = 0; index < aStatus.getSatelliteCount(); index++)
            satList.add(new GnssGpsSatellite(aStatus, index));
        return satList;
    }
    //--------------------------------------------------------------------------------------------------------
    public static Iterable<GnssGpsSatellite> getIterableSatellites(final Iterable<GpsSatellite> aStatus)
    {
        List<GnssGpsSatellite> satList = new ArrayList<>();
        // The iteration order of the legacy satellites is kept.
        for(GpsSatellite aSatellite : aStatus)
        {
            satList.add(new GnssGpsSatellite(aSatellite));
        }
        return satList;
    }

    //--------------------------------------------------------------------------------------------------------
    public float getCn0DbHz() { return mCn0DbHz; }
    /**
     * Holds a GnssStatus constellation constant, or 0 for satellites from the legacy constructor.
     */
    public int getConstellationType()
    {
        return mConstellationType;
    }
    public int getPrn() { return mPrn; }
    public float getSnr() {return mSnr; }
    public float getElevation() {return mElevation; }
    public float getAzimuth() {return mAzimuth; }
    public boolean hasEphemeris() { return  mHasEphemeris; }
    public boolean hasAlmanac() { return  mHasAlmanac; }
    public boolean usedInFix() { return  mUsedInFix; }
    //--------------------------------------------------------------------------------------------------------
}
// ---------------------------------------------------------------------------------------------------------------------
