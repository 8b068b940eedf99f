/*
 * Robolectric tests of the group list after sign-in. They check which rows appear, with their
 * titles and icons, and how writes to the teacher record and section titles update them. They also
 * check the order and titles AppState ends up with for a mix of group kinds.
 */
package com.pelrelio.teacher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrelio.lugusremotecontrol.R;
import com.pelrelio.teacher.state.AppState;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class GroupsTest extends AppFixture {
    static String row(ListView list, int i) {
        // Builds a fresh row view from the adapter and joins its text with the drawable's resource
        // id, e.g. "Maths 3A|" followed by R.drawable.classroom_group.
        View v = list.getAdapter().getView(i, null, list);
        return ((TextView) v.findViewById(R.id.txt)).getText() + "|"
                + shadowOf(((ImageView) v.findViewById(R.id.img)).getDrawable()).getCreatedFromResId();
    }

    // The group list after sign-in, following changes of the teacher record and section titles.
    @Test
    public void listFollowsTeacherRecord() {
        ListView list = list(signIn());
        assertEquals(2, list.getCount());
        assertEquals("Maths 3A|" + R.drawable.classroom_group, row(list, 0));
        assertEquals("North School/3A|" + R.drawable.select_group, row(list, 1));
        // Adding index 1 with an @ prefix adds a third row, whose title keeps the @, takes the
        // section's title and shows the auto icon.
        db("devices/" + KEY + "/groups/1").w("@010203/4B");
        idle();
        assertEquals(3, list.getCount());
        assertEquals("@North School/4B|" + R.drawable.select_group_auto, row(list, 2));
        // Row 1's title follows the section's new title after a single idle().
        db("sections/010203/data/title").w("South School");
        idle();
        assertEquals("South School/3A|" + R.drawable.select_group, row(list, 1));
    }

    // Rule (updateGroups): rank 2, 3, 0, 1 then title (ties of neighbour ranks would reorder); last path part kept.
    @Test
    public void orderAndTitlesByKind() {
        signIn();
        Map<String, Object> groups = new HashMap<>();
        groups.put("0", "@010203/3A");
        groups.put("1", "010203/3B");
        groups.put("2", "010203/3A");
        groups.put("3", "010203/010203");
        Map<String, Object> egroup = new HashMap<>();
        egroup.put("t-team", "Team");
        egroup.put("c-zoo", "Zoo");
        egroup.put("c-art", "Art");
        Map<String, Object> record = new HashMap<>();
        record.put("groups", groups);
        record.put("egroup", egroup);
        db("devices/" + KEY).y(record);
        idle();
        // Traced from the expected arrays: the egroup keys become ids gc-c-art, gc-c-zoo and
        // gc-t-team, titled by their values. The plain section groups follow in title order
        // ("/010203" before "/3A" before "/3B"), and the @ group comes last.
        String[] ids = {"gc-c-art", "gc-c-zoo", "gc-t-team", "010203/010203", "010203/3A", "010203/3B", "@010203/3A"};
        String[] titles = {"Art", "Zoo", "Team", "North School/010203", "North School/3A", "North School/3B",
                "@North School/3A"};
        assertEquals(ids.length, AppState.getGroupCount());
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], AppState.getGroup(i).id);
            assertEquals(titles[i], AppState.getGroup(i).title);
        }
    }
}
