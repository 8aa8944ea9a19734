package com.drabetec.vcloud

import com.drabetec.vcloud.Activities.LoginActivity
import org.junit.Assert.assertTrue
import org.junit.Test

class LaunchTest : AppTest() {

    @Test
    fun freshInstallStartsOnTheLoginScreen() {
        Start.launchApp(null)
        assertTrue(settle() is LoginActivity)
    }
}
