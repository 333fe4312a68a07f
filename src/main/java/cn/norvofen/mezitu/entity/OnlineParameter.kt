/*
 * Key and value pair; both default to empty strings.
 */
package cn.norvofen.mezitu.entity

class OnlineParameter {
    var parameterKey: String = ""
    var value: String = ""
}
