package org.amnezia.awg.activity

import androidx.appcompat.app.AppCompatActivity

/** Placeholder for mainscreen's MainActivity (compile only). */
class MainActivity : AppCompatActivity()
