package org.amnezia.awg.activity

import androidx.appcompat.app.AppCompatActivity

/** placeholder: mainscreen's launcher replaces it. */
class MainActivity : AppCompatActivity()
