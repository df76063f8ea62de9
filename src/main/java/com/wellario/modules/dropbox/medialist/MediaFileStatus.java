package com.wellario.modules.dropbox.medialist;

public enum MediaFileStatus
{
  ONLINE, //not downloaded
  DOWNLOADING, //being downloading now
  LOCAL //downloaded and stored locally
}
