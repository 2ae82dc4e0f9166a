/*
 * Lists the four operations that can be performed on a resource.
 */
package com.lornelor.model.rbac;

/**
 * 对资源的操作：访问、增加、修改、删除。
 */
public enum Operation {
	ACCESS, ADD, MODIFY, DELETE
}
