/*
 * Path helpers exposed to Java as Closeables; every lookup starts from getBaseDir, so changing
 * game_path moves where liblist.gam is searched for.
 */
@file:JvmName("Closeables")

package app.util

import android.content.Context
import app.apkupdate.Idle
import java.io.File
import su.dalbemex.cryoffear.model.DownloadService

/** The folder that holds cryoffear/: the "game_path" setting, else the app's external or internal files. */
fun getBaseDir(context: Context): File =
    context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).getString("game_path", null)
        ?.takeIf { it.isNotEmpty() }?.let(::File) ?: context.getExternalFilesDir(null) ?: context.filesDir

fun Context.findLibList(): File? = File(getBaseDir(this), "cryoffear/liblist.gam").takeIf { it.isFile }

/**
 * The parent of liblist.gam is the cryoffear folder itself, or null when the file is absent.
 */
fun findGameDir(context: Context): File? = context.findLibList()?.parentFile

fun resetDownload() = DownloadService.downloadState.setState(Idle.INSTANCE)
