package com.alsavio.fitnessfamily.DataModel;

import java.util.List;

/**
 * One row of the settings list: a title or subtitle, and its buttons (one plain button or a
 * segment with the selected one).
 */
public class SettingsCellData {
    public String title;
    public String subTitle;
    public String titleDescription;
    public List<String> buttonsArray;
    public boolean enabled;
    public int selectedButton;
    public boolean isDarkBackground;
    public boolean isDividerHidden;
    public int index;
}
