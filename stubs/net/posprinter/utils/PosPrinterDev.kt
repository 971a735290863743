// Stand-in for the POS printer SDK (net.posprinter): the kinds of port it discovers.
package net.posprinter.utils

class PosPrinterDev {
    enum class PortType { USB }
}
