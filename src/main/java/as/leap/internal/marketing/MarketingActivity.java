/*
 * FragmentActivity subclass that adds no members, so all its behaviour is inherited.
 */
package as.leap.internal.marketing;

import android.support.v4.app.FragmentActivity;

public class MarketingActivity extends FragmentActivity {

}
