// Stand-in for Expo's module runtime (expo.modules.kotlin): the error a rejected JS call gets.
package expo.modules.kotlin.exception

class CodedException(message: String?) : Exception(message)
