/*
 * Event value holding a fixed name from construction and an optional Bundle that stays null until
 * set_bundle.
 */
package fwork.view.img.sel;

import android.os.Bundle;

/**
 * EventBus 事件：一个名字加一个 Bundle 参数
 */
public class TestEvent {
	private String _string;
	private Bundle _bundle;

	public TestEvent(String string) {
		_string = string;
	}

	public String get_string() {
		return _string;
	}

	public Bundle get_bundle() {
		return _bundle;
	}

	public void set_bundle(Bundle bundle) {
		_bundle = bundle;
	}
}
