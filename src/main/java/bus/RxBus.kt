package bus

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject

/**
 * App-wide event bus. Subscribers get only events posted after they subscribe.
 */
object RxBus {
    // 串行化，可从任意线程发送
    private val bus: Subject<Any> = PublishSubject.create<Any>().toSerialized()

    @JvmStatic
    fun getInstance(): RxBus = this

    /** Events of type (or a subtype of it); Any::class.java gets every event. */
    fun <T : Any> toObservable(type: Class<T>): Observable<T> = bus.ofType(type)
}
