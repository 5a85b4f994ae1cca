/*
 * Shows the about screen: a logo loaded with Picasso and three buttons that open a store page, a
 * privacy policy and a license page. The privacy and license buttons follow the same steps. Each
 * builds a Custom Tab with a hidden URL bar and the primary-dark toolbar color, then pins it to
 * one browser package. If that launch throws, it falls back to a plain view intent.
 */
package com.sydetia.ilvpn

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import com.squareup.picasso.Picasso

class AboutActivity : AppCompatActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        val imageViewLogo = findViewById<ImageView>(R.id.imageViewLogo)
        // Picasso decodes the bundled drawable on a background thread and sets it on the view when
        // it is ready.
        Picasso.get().load(R.drawable.appicon).into(imageViewLogo)

        val buttonRate = findViewById<Button>(R.id.buttonRate)
        val buttonPrivacy = findViewById<Button>(R.id.buttonPrivacy)
        val buttonLicense = findViewById<Button>(R.id.buttonLicense)
        // A plain ACTION_VIEW on the store URL, so Android picks whichever installed app handles
        // that link.
        buttonRate.setOnClickListener {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.sydetia.ilvpn")
                )
            )
        }
        buttonPrivacy.setOnClickListener {
            val builderT = CustomTabsIntent.Builder()
            builderT.enableUrlBarHiding()
            builderT.setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))
            val customTabsIntent = builderT.build()
            try {
                // Pinning the package makes launchUrl throw when that browser is absent. The catch
                // then shows a toast and reopens the same URL with an unpinned view intent, which
                // any browser can take.
                customTabsIntent.intent.setPackage("com.android.chrome")
                customTabsIntent.launchUrl(this, Uri.parse("https://vpnvendor.example/privacy-policy/"))

            } catch (ignored: Exception) {
                Toast.makeText(applicationContext, "You should install Google Chrome!", Toast.LENGTH_SHORT).show()
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW, Uri.parse("https://vpnvendor.example/privacy-policy/")
                    )
                )
            }
        }
        // Same Custom Tab flow and fallback as the privacy button, with the license page URL.
        buttonLicense.setOnClickListener {
            val builderT = CustomTabsIntent.Builder()
            builderT.enableUrlBarHiding()
            builderT.setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))
            val customTabsIntent = builderT.build()
            try {
                customTabsIntent.intent.setPackage("com.android.chrome")
                customTabsIntent.launchUrl(this, Uri.parse("https://vpnvendor.example/repository/oss_licenses.html"))

            } catch (ignored: Exception) {
                Toast.makeText(applicationContext, "You should install Google Chrome!", Toast.LENGTH_SHORT).show()
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW, Uri.parse("https://vpnvendor.example/repository/oss_licenses.html")
                    )
                )
            }
        }

    }
    override fun onResume() {
        super.onResume()
        // The fade transition runs on each resume, including returns from the opened pages.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }
}
