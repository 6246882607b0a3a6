package com.belrelix.cocos2dx;

public interface ICocos2dxHandlerExt {
	boolean goBackInWebview();
}
