/*
 * Collects a user's answers across the stages of a rate-the-app prompt and sends them as one
 * analytics event. reportEventRateUsResponse stores each known response in its stage field and,
 * for the answers that finish a stage, records the day count, prompt count and activation
 * identifier. It then builds the JSON report, tracks it and clears the fields so the next prompt
 * starts empty.
 */
package com.alsavio.fitnessfamily.Managers.RateUs;

import android.text.TextUtils;

import com.alsavio.fitnessfamily.Managers.AnalyticsManager;

import org.json.JSONException;
import org.json.JSONObject;

public class RateUsAnalyticsManager{

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static RateUsAnalyticsManager INSTANCE;


    private String stageOneRateUsResponse;
    private String stageTwoRateUsResponse;
    private String stageThreeRateUsResponse;
    /**
     * Zero until the first report, then -1 after each reset.
     */
    private int numberOfTimesRequestedToRate;
    private double daysSinceAppInstall;
    private String rateUsActivationIdentifier;

    public static RateUsAnalyticsManager getInstance(){
        if(INSTANCE == null)
            INSTANCE = new RateUsAnalyticsManager();

        return INSTANCE;
    }

    /**
     * A stage-one answer is only stored and waits for a later report. Stage-two answers report,
     * except Smile, and stage-three answers always report. For example,
     * "RateUsResponseTypeWhatDoYouThinkFrown" stores "WhatDoYouThinkFrown" and triggers a report.
     */
    public void reportEventRateUsResponse(String response, String activationIdentifier, int cyclesElapsed, int popupsElapsed, long timeSinceFirstCycle)
    {
        boolean shouldReport = false;
        if(response.equalsIgnoreCase("RateUsResponseTypeUserGaveRatingBefore") || response.equalsIgnoreCase("RateUsResponseTypeUserNeverGaveRating"))
        {
            // The checks ignore case but replace does not, so the prefix is removed only when its
            // case matches exactly.
            stageOneRateUsResponse = response.replace("RateUsResponseType","");
        }

        if(response.equalsIgnoreCase("RateUsResponseTypeWhatDoYouThinkAskLater") ||
                response.equalsIgnoreCase("RateUsResponseTypeWhatDoYouThinkDontAsk") ||
                response.equalsIgnoreCase("RateUsResponseTypeWhatDoYouThinkSmile") ||
                response.equalsIgnoreCase("RateUsResponseTypeWhatDoYouThinkFrown") ||
                response.equalsIgnoreCase("RateUsResponseTypeWhatDoYouThinkStraightFace"))
        {
            stageTwoRateUsResponse = response.replace("RateUsResponseType","");
            shouldReport = true;

            if(response.equalsIgnoreCase("RateUsResponseTypeWhatDoYouThinkSmile"))
            {
                // Smile stays stored so that it is included in the report sent by a later
                // stage-three answer.
                shouldReport = false;
            }
        }

        if(response.equalsIgnoreCase("RateUsResponseTypeRateItAgree") ||
                response.equalsIgnoreCase("RateUsResponseTypeRateItAskLater") ||
                response.equalsIgnoreCase("RateUsResponseTypeRateItDontAsk"))
        {
            stageThreeRateUsResponse = response.replace("RateUsResponseType","");
            shouldReport = true;
        }
        if (shouldReport)
        {
            // Whole days since the first cycle
            double timeSinceInstall = timeSinceFirstCycle / 1000 / 60 / 60 / 24;

            // timeSinceFirstCycle is a long, so each division truncates: 200,000,000 ms gives
            // 200000, then 3333, then 55, then 2 days.
            daysSinceAppInstall = (int)timeSinceInstall;
            numberOfTimesRequestedToRate = popupsElapsed;
            rateUsActivationIdentifier = activationIdentifier;

            JSONObject jsonObject =  getRateUsJsonReport();
            AnalyticsManager.sharedInstance().trackEvent("RateUs", jsonObject);
            // Resetting after the track call keeps one prompt's answers out of the next report.
            resetRateUsAnalyticsValues();
        }

    }

    /**
     * Starts from the analytics manager's extra variables and adds only the stage answers that are
     * set and the counts above the -1 reset value. Each put has its own try, so one failed key
     * does not drop the others.
     */
    private JSONObject getRateUsJsonReport()
    {
        JSONObject jsonObject = AnalyticsManager.sharedInstance().getRateUsAnalyticsManagerAdditionalVariables();
        if(!TextUtils.isEmpty(stageOneRateUsResponse))
        {
            try {
                jsonObject.put("User_Initial_State", stageOneRateUsResponse);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(!TextUtils.isEmpty(stageTwoRateUsResponse))
        {
            try {
                jsonObject.put("RateUs_Screen_1", stageTwoRateUsResponse);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(!TextUtils.isEmpty(stageThreeRateUsResponse))
        {
            try {
                jsonObject.put("RateUs_Screen_2", stageThreeRateUsResponse);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(daysSinceAppInstall > -1)
        {
            try {
                jsonObject.put("Day_Number_Since_Install", daysSinceAppInstall);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(numberOfTimesRequestedToRate > -1)
        {
            try {
                jsonObject.put("Number_Of_Times_Requested_To_Rate", numberOfTimesRequestedToRate);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(!TextUtils.isEmpty(rateUsActivationIdentifier))
        {
            try {
                jsonObject.put("RatedUs_Activation_Idetifier", rateUsActivationIdentifier);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }


    /**
     * All three strings end up null, which TextUtils.isEmpty treats the same as empty when the
     * next report is built.
     */
    private void resetRateUsAnalyticsValues()
    {
        stageOneRateUsResponse = "";
        stageTwoRateUsResponse = "";
        stageThreeRateUsResponse = "";
        stageOneRateUsResponse = null;
        stageTwoRateUsResponse = null;
        stageThreeRateUsResponse = null;
        daysSinceAppInstall = -1;
        numberOfTimesRequestedToRate = -1;
        rateUsActivationIdentifier = null;
    }




}
