/*
 * Runs the first data load and checks what it reads: the RunC25K plan with three levels, each
 * holding workouts, this app's family entry with its name and completion lines, another family
 * app's entry, and a switch list of four apps.
 */
package com.alsavio.fitnessfamily;

import com.alsavio.fitnessfamily.DataModel.FitnessClubAppInfo;
import com.alsavio.fitnessfamily.DataModel.LevelData;
import com.alsavio.fitnessfamily.Managers.DataManager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

public class DataLoadTest extends AppTest {

    @Test
    public void firstLoadReadsThePlanTheFamilyAppsAndTheSwitchList() throws Exception {
        DataManager dm = loadData();

        assertEquals("RunC25K", dm.currentWorkoutPlan.workoutPlanID);
        assertEquals(3, dm.currentWorkoutPlan.levelsArray.size());
        // Levels are checked by position, and the level at index i must have levelID i.
        for (int i = 0; i < 3; i++) {
            LevelData level = dm.currentWorkoutPlan.levelsArray.get(i);
            assertEquals(i, level.levelID.intValue());
            assertFalse(level.workoutsArray.isEmpty());
        }
        FitnessClubAppInfo thisApp = dm.getFitnessClubAppInfoForThisApp();
        assertEquals("5K Runner", thisApp.appName);
        assertFalse(thisApp.completionLines.isEmpty());
        assertNotNull(dm.getFitnessClubAppInfoForBundle("PushupsPro"));
        assertEquals(4, dm.getAppSwitchApps().size());
    }
}
