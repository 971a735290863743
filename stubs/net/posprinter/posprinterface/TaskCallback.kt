// Stand-in for the POS printer SDK (net.posprinter): the outcome of a port task.
package net.posprinter.posprinterface

interface TaskCallback {
    fun OnSucceed()

    fun OnFailed()
}
