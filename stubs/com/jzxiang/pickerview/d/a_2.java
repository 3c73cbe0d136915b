// Stand-in for jzxiang pickerview's OnDateSetListener, under the shrunk name the code uses
// (com.jzxiang.pickerview.d.a_2): told the picked time when the user confirms. The picker stays open; the
// listener dismisses it when it accepts the time.
package com.jzxiang.pickerview.d;

import com.jzxiang.pickerview.TimePickerDialog;

public interface a_2 {

    void a(TimePickerDialog timePickerView, long millseconds);
}
