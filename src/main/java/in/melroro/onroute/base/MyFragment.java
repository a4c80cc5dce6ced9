/*
 * Abstract base that extends the support-library Fragment and adds no members.
 */
package in.melroro.onroute.base;

import android.support.v4.app.Fragment;

public abstract class MyFragment extends Fragment {

}
