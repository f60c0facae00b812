package cn.altevel.ui.main
