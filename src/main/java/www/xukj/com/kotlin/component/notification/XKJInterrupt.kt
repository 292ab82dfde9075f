/*
 * Declares event names for the notification chain, each a string equal to its own constant name.
 * When one is passed as an action, it is suffixed with its hash code before being registered or
 * sent.
 */
package www.xukj.com.kotlin.component.notification

//GPS权限弹框
const val GPSPERMISSION = "GPSPERMISSION"

//直接打开webview
const val OPENWITHURL = "OPENWITHURL"

//核心文件加载完成
const val CORELOADCOMPLETE = "CORELOADCOMPLETE"

//Web loading keyi结束了
const val PAGELOADCOMPLETE = "PAGELOADCOMPLETE"

//更新进度
const val UPDATEPROCESS = "UPDATEPROCESS"

//更新完毕
const val UPDATEACCOMPLISH = "UPDATEACCOMPLISH"

//更新失败
const val UPDATEFAILURE = "UPDATEFAILURE"

//启动页加载完毕
const val LAUNCHACCOMPLISHINTERRUPT = "LAUNCHACCOMPLISHINTERRUPT"

//网络环境变化
const val ENVIRONMENTCHANGEINTERRUPT = "ENVIRONMENTCHANGEINTERRUPT"

const val NOTIFICATIONINTERRUPT = "NOTIFICATIONINTERRUPT"
//立即消息连接动作
const val IMMESSAGEINTERRUPT = "IMMESSAGEINTERRUPT"
const val BACKPRESSINTERRUPT = "BACKPRESSINTERRUPT"
