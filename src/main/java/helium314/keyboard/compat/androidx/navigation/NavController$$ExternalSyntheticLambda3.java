package helium314.keyboard.compat.androidx.navigation;

import android.view.View;

/**
 * R8 filed app lambdas under this library name; the key-repeat task of MergedRunnable calls
 * invoke with the view that stays pressed.
 */
public abstract class NavController$$ExternalSyntheticLambda3 {
    public abstract void invoke(View view);
}
