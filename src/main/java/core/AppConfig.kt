package core

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import com.galdano.sevenextv.R

class AppConfig(context: Context) {
    val buildVersionCode = PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))

    // Where the update description is read
    val updateUrl: String = context.getString(R.string.update_url)
}
